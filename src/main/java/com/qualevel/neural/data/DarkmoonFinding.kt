/*
 * Maps one engine JSON object to a finding by reading four string keys; absent keys become empty
 * strings rather than failing the parse.
 */
package com.qualevel.neural.data

import org.json.JSONObject

/**
 * One finding: its [title], [severity], supporting [evidence] and suggested
 * [remediation].
 */
data class DarkmoonFinding(
    val title: String,
    val severity: String,
    val evidence: String,
    val remediation: String,
) {
    companion object {
        fun from(json: JSONObject) = DarkmoonFinding(
            title = json.optString("title"),
            severity = json.optString("severity"),
            evidence = json.optString("evidence"),
            remediation = json.optString("remediation"),
        )
    }
}
