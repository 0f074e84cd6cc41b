/*
 * Builds report summaries from JSON, either from one object or from a "reports" array. Missing
 * keys take org.json defaults rather than raising errors.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

data class DarkmoonReportSummary(
    val id: String,
    val target: String,
    val createdAt: String,
    val riskScore: Int,
    val exposed: Boolean,
    val summary: String,
) {
    companion object {
        fun from(json: JSONObject): DarkmoonReportSummary {
            return DarkmoonReportSummary(
                id = json.optString("id"),
                target = json.optString("target"),
                createdAt = json.optString("created_at"),
                riskScore = json.optInt("risk_score"),
                exposed = json.optBoolean("exposed"),
                summary = json.optString("summary"),
            )
        }

        fun listFrom(json: JSONObject): List<DarkmoonReportSummary> {
            // A missing or non-array "reports" key yields an empty list instead of an exception.
            val arr = json.optJSONArray("reports") ?: JSONArray()
            return buildList {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws on any element that is not an object, so one such entry
                    // stops the whole list.
                    add(from(arr.getJSONObject(i)))
                }
            }
        }
    }
}
