/*
 * Holds a progress snapshot read from a JSON object. Missing keys fall back to org.json defaults
 * instead of throwing.
 */
package com.qualevel.neural.data

import org.json.JSONObject

data class DarkmoonProgress(
    val percent: Int,
    val done: Int,
    val total: Int,
    val currentLabel: String,
) {
    companion object {
        fun from(json: JSONObject?): DarkmoonProgress {
            // A null input becomes an empty object, so the counts become zero and the label an
            // empty string.
            val o = json ?: JSONObject()
            return DarkmoonProgress(
                percent = o.optInt("percent"),
                done = o.optInt("done"),
                total = o.optInt("total"),
                currentLabel = o.optString("current_label"),
            )
        }
    }
}
