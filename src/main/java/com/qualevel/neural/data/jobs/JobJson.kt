/*
 * Turns job-service JSON into AtlasJob, RunDetail, RunEvent and RunArtifact values, substituting
 * defaults for missing keys. List rows and run payloads share the row parser job; detail feeds it
 * a copy of the run payload, so the caller's object is not altered, with kind, progress and flags
 * rewritten from the status. Every array walk goes through objects, and statusProgress estimates
 * progress when none is given.
 */
package com.qualevel.neural.data.jobs

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JobJson {
    /**
     * A missing jobs array yields an empty list, and rows that job rejects are dropped.
     */
    fun jobs(root: JSONObject): List<AtlasJob> =
        root.optJSONArray("jobs").objects().mapNotNull(::job)

    fun job(row: JSONObject): AtlasJob? {
        val id = row.optString("id")
        // A blank or absent id rejects the row, which detail turns into an
        // IllegalArgumentException via requireNotNull.
        if (id.isBlank()) return null
        val status = row.optString("status", row.optString("state", "unknown"))
        // Without a progress key the status estimate is used, and any value is clamped, so running
        // gives 0.45 and a stored 1.7 becomes 1.0; scheduled_for accepts a number or numeric
        // string and is null when JSON null or unparsable.
        return AtlasJob(
            id = id,
            kind = row.optString("kind", "unknown"),
            title = row.optString("title", row.optString("task", "Atlas job")),
            status = status,
            domain = row.optString("domain", ""),
            progress = row.optDouble("progress", statusProgress(status)).toFloat().coerceIn(0f, 1f),
            version = row.optInt("version", 0),
            scheduledFor = row.opt("scheduled_for")?.takeIf { it != JSONObject.NULL }?.toString()?.toDoubleOrNull(),
            cancellable = row.optBoolean("cancellable", false),
            retryable = row.optBoolean("retryable", false),
            artifactCount = row.optInt("artifact_count", 0),
            latestEventSequence = row.optLong("latest_event_sequence", 0L),
        )
    }

    // The run payload is copied into a job row whose derived fields come from its status.
    @Throws(JSONException::class)
    fun detail(root: JSONObject): RunDetail =
        RunDetail(
            job = requireNotNull(
                job(
                    JSONObject(root.toString())
                        .put("kind", "durable_run")
                        .put("progress", statusProgress(root.optString("status")))
                        .put("cancellable", root.optString("status") !in setOf("completed", "failed", "cancelled"))
                        .put("retryable", root.optString("status") == "failed")
                        .put("artifact_count", root.optJSONArray("artifacts")?.length() ?: 0)
                )
            ),
            events = root.optJSONArray("events").objects().map {
                RunEvent(
                    id = it.optString("id"),
                    sequence = it.optLong("sequence"),
                    type = it.optString("event_type"),
                    payload = it.optJSONObject("payload") ?: JSONObject(),
                    createdAt = it.optDouble("created_at"),
                )
            },
            artifacts = root.optJSONArray("artifacts").objects().map {
                // content keeps the raw JSON value, which may be an object, array, primitive or
                // JSONObject.NULL; a missing size_bytes gives 0.
                RunArtifact(
                    id = it.optString("id"),
                    name = it.optString("name"),
                    mediaType = it.optString("media_type"),
                    sizeBytes = it.optInt("size_bytes"),
                    content = it.opt("content"),
                )
            },
        )

    fun events(root: JSONObject): List<RunEvent> =
        root.optJSONArray("events").objects().map {
            // Missing fields default to empty strings, sequence 0, an empty payload and NaN for
            // created_at.
            RunEvent(
                id = it.optString("id"),
                sequence = it.optLong("sequence"),
                type = it.optString("event_type"),
                payload = it.optJSONObject("payload") ?: JSONObject(),
                createdAt = it.optDouble("created_at"),
            )
        }

    /**
     * Keeps status events whose payload moves to completed, failed or cancelled, in their original
     * order.
     */
    fun terminalEvents(root: JSONObject): List<RunEvent> =
        events(root).filter { event ->
            event.type == "status" && event.payload.optString("to") in setOf("completed", "failed", "cancelled")
        }

    /**
     * A null array gives an empty list, and elements that are not objects, such as nulls or
     * strings, are skipped.
     */
    private fun JSONArray?.objects(): List<JSONObject> =
        this?.let { array -> (0 until array.length()).mapNotNull { index -> array.opt(index) as? JSONObject } }.orEmpty()

    /**
     * Matching ignores case, so RUNNING gives 0.45; unlisted statuses, including an empty one,
     * give 0.0.
     */
    private fun statusProgress(status: String): Double =
        when (status.lowercase()) {
            "completed", "failed", "cancelled", "timed_out" -> 1.0
            "running", "waiting_approval" -> .45
            "queued", "created", "pending", "paused" -> .05
            else -> 0.0
        }
}
