/*
 * Turns a job JSON response into one DarkmoonJob, handing findings, fixes and progress to their
 * own parsers and filling absent strings and arrays with empty values.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

data class DarkmoonJob(
    val id: String,
    val target: String,
    val status: String,
    val logs: List<String>,
    val findings: List<DarkmoonFinding>,
    val fixes: List<DarkmoonFix>,
    val progress: DarkmoonProgress,
    val reportId: String,
    val error: String
) {
    companion object {
        fun from(json: JSONObject): DarkmoonJob {
            // Accept either a bare job object or one wrapped as {"job": {...}}.
            val jobObj = json.optJSONObject("job") ?: json
            // Absent or non-array logs and findings become an empty JSONArray, yielding empty
            // lists rather than null.
            val logs = jobObj.optJSONArray("logs") ?: JSONArray()
            // Unlike logs, each findings element must be an object, or getJSONObject throws and
            // the whole parse fails.
            val findings = jobObj.optJSONArray("findings") ?: JSONArray()
            // The progress object is passed on even when absent, as null.
            return DarkmoonJob(
                id = jobObj.optString("id"),
                target = jobObj.optString("target"),
                status = jobObj.optString("status"),
                logs = (0 until logs.length()).map { logs.optString(it) },
                findings = (0 until findings.length()).map { DarkmoonFinding.from(findings.getJSONObject(it)) },
                fixes = DarkmoonFix.listFrom(jobObj.optJSONArray("fixes")),
                progress = DarkmoonProgress.from(jobObj.optJSONObject("progress")),
                reportId = jobObj.optString("report_id"),
                error = jobObj.optString("error")
            )
        }
    }
}
