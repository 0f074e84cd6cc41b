/*
 * Builds host targets from JSON, either singly or from a "targets" array. Absent keys are read as
 * empty strings.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

data class DarkmoonTarget(
    val id: String,
    val label: String,
    val host: String,
    val notes: String,
) {
    companion object {
        fun from(json: JSONObject): DarkmoonTarget {
            return DarkmoonTarget(
                id = json.optString("id"),
                label = json.optString("label"),
                host = json.optString("host"),
                notes = json.optString("notes"),
            )
        }

        fun listFrom(json: JSONObject): List<DarkmoonTarget> {
            // An absent or non-array "targets" key gives an empty list.
            val arr = json.optJSONArray("targets") ?: JSONArray()
            return buildList {
                for (i in 0 until arr.length()) {
                    // A non-object element makes getJSONObject throw, which aborts the whole list.
                    add(from(arr.getJSONObject(i)))
                }
            }
        }
    }
}
