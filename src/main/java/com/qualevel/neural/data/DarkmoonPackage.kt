/*
 * Builds a priced package from its id and JSON body.
 */
package com.qualevel.neural.data

import org.json.JSONObject

data class DarkmoonPackage(
    val id: String,
    val label: String,
    val price: Double,
    val currency: String,
    val profile: String,
    val description: String
) {
    companion object {
        /**
         * Label falls back to the id and currency to ZAR; a missing or non-numeric price reads as
         * NaN, not zero.
         */
        fun from(id: String, json: JSONObject): DarkmoonPackage = DarkmoonPackage(
            id = id,
            label = json.optString("label", id),
            price = json.optDouble("price"),
            currency = json.optString("currency", "ZAR"),
            profile = json.optString("profile"),
            description = json.optString("description")
        )
    }
}
