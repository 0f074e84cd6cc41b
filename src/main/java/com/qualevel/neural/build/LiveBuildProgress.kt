/*
 * Turns a build job's JSON object into an immutable progress snapshot, filling a default for each
 * missing field. fromJobJson reads status, kind, a filtered activity log, ETA, error text and an
 * optional website preview block, and sets terminal when the status is a finished state; running
 * and done are then derived from terminal and status.
 */
package com.qualevel.neural.build

import org.json.JSONArray
import org.json.JSONObject

data class LiveBuildProgress(
    val jobId: String,
    val kind: String = "android",
    val status: String = "queued",
    val progress: String = "",
    val percent: Int = 0,
    val etaLabel: String = "",
    val etaSec: Int? = null,
    val activity: List<BuildActivityLine> = emptyList(),
    val error: String = "",
    val websitePreviewHtml: String = "",
    val websitePreviewTitle: String = "",
    val websitePreviewUrl: String = "",
    val websitePreviewId: String = "",
    val appName: String = "",
    val terminal: Boolean = false,
    val prompt: String = "",
) {
    /**
     * A snapshot made by hand with terminal = true counts as done whatever its status string says.
     */
    val running: Boolean get() = !terminal && status !in TERMINAL
    val done: Boolean get() = !running

    companion object {
        val TERMINAL = setOf("succeeded", "failed", "cancelled")

        fun fromJobJson(job: JSONObject, kindHint: String = ""): LiveBuildProgress {
            val status = job.optString("status").ifBlank { "queued" }
            // Kind falls back to kindHint, then to the id prefix: with no build_kind and no hint,
            // id "web-42" gives "website" and any other id gives "android".
            val kind = job.optString("build_kind").ifBlank {
                kindHint.ifBlank {
                    if (job.optString("id").startsWith("web-")) "website" else "android"
                }
            }
            val activity = mutableListOf<BuildActivityLine>()
            val arr = job.optJSONArray("activity_log") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Rows that are not objects are skipped, rows with blank text are dropped, and
                // each kept line is cut to 400 characters.
                val row = arr.optJSONObject(i) ?: continue
                val text = row.optString("text").trim()
                if (text.isNotBlank()) {
                    activity.add(BuildActivityLine(row.optString("ts"), text.take(400)))
                }
            }
            val preview = job.optJSONObject("website_preview")
            return LiveBuildProgress(
                jobId = job.optString("id"),
                kind = kind,
                status = status,
                progress = job.optString("progress").ifBlank {
                    // Used only when progress is blank; status "running" with no progress text
                    // gives "Working…".
                    when (status) {
                        "queued" -> "Queued…"
                        "failed" -> "Failed"
                        "succeeded" -> "Finished"
                        else -> "Working…"
                    }
                },
                percent = job.optInt("progress_percent", 0).coerceIn(0, 100),
                etaLabel = job.optString("eta_label"),
                etaSec = if (job.isNull("eta_sec") || !job.has("eta_sec")) null
                else job.optInt("eta_sec"),
                activity = activity.takeLast(40),
                error = job.optString("error").ifBlank { job.optString("user_message") },
                websitePreviewHtml = preview?.optString("html") ?: "",
                websitePreviewTitle = preview?.optString("title") ?: "",
                websitePreviewUrl = preview?.optString("url") ?: "",
                websitePreviewId = preview?.optString("id") ?: "",
                appName = job.optString("app_name"),
                terminal = status in TERMINAL,
                prompt = job.optString("prompt"),
            )
        }
    }
}
