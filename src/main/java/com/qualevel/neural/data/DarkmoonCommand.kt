package com.qualevel.neural.data

import org.json.JSONObject

/**
 * One command entry parsed from the engine's JSON; [category] is its
 * applicability class.
 */
data class DarkmoonCommand(
    val id: String,
    val label: String,
    val category: String,
    val desc: String,
) {
    companion object {
        /**
         * Missing keys become empty strings, not errors, so an empty id or category may mean the
         * key was absent.
         */
        fun from(json: JSONObject) = DarkmoonCommand(
            id = json.optString("id"),
            label = json.optString("label"),
            category = json.optString("category"),
            desc = json.optString("desc"),
        )
    }
}
