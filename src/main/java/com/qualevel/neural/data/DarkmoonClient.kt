/*
 * Builds client records from the engine's JSON: listFrom walks the "clients" array and hands each
 * element to from, which copies four keys into string fields.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A client record with its contact name and email, parsed from the engine's JSON.
 */
data class DarkmoonClient(
    val id: String,
    val name: String,
    val contactName: String,
    val contactEmail: String,
) {
    companion object {
        /**
         * Absent keys become empty strings through optString instead of throwing.
         */
        fun from(json: JSONObject) = DarkmoonClient(
            id = json.optString("id"),
            name = json.optString("name"),
            contactName = json.optString("contact_name"),
            contactEmail = json.optString("contact_email"),
        )

        fun listFrom(json: JSONObject): List<DarkmoonClient> {
            // A missing or non-array "clients" key gives an empty list.
            val arr = json.optJSONArray("clients") ?: JSONArray()
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
