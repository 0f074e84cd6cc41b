/*
 * Builds profile metadata from an id and its JSON body, reading best_for as a string list.
 */
package com.qualevel.neural.data

import org.json.JSONObject

data class DarkmoonProfileMeta(
    val id: String,
    val label: String,
    val description: String,
    val bestFor: List<String>
) {
    companion object {
        fun from(id: String, json: JSONObject): DarkmoonProfileMeta {
            // A missing or non-array best_for gives an empty list, and the label falls back to the
            // id when absent.
            val bestArr = json.optJSONArray("best_for")
            val best = if (bestArr != null) (0 until bestArr.length()).map { bestArr.optString(it) } else emptyList()
            return DarkmoonProfileMeta(
                id = id,
                label = json.optString("label", id),
                description = json.optString("description"),
                bestFor = best
            )
        }
    }
}
