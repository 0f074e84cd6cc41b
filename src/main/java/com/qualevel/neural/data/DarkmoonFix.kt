/*
 * Parses fix entries from JSON, singly or as an array, with absent keys read as empty strings.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

data class DarkmoonFix(
    val severity: String,
    val title: String,
    val whatWeSaw: String,
    val fix: String
) {
    companion object {
        fun from(json: JSONObject): DarkmoonFix = DarkmoonFix(
            severity = json.optString("severity"),
            title = json.optString("title"),
            whatWeSaw = json.optString("what_we_saw"),
            fix = json.optString("fix")
        )
        /**
         * A null array yields an empty list; any non-object element makes getJSONObject throw,
         * failing the whole list.
         */
        fun listFrom(arr: JSONArray?): List<DarkmoonFix> {
            if (arr == null) return emptyList()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
