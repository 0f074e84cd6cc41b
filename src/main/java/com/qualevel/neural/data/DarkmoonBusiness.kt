/*
 * Builds a business record from JSON, converting each entry of the packages object into a package.
 */
package com.qualevel.neural.data

import org.json.JSONException
import org.json.JSONObject

data class DarkmoonBusiness(
    val businessName: String,
    val tagline: String,
    val packages: List<DarkmoonPackage>,
) {
    companion object {
        @Throws(JSONException::class)
        fun from(json: JSONObject): DarkmoonBusiness {
            // A missing packages object yields an empty list rather than an error.
            val pkgsObj = json.optJSONObject("packages") ?: JSONObject()
            val pkgs = buildList {
                val keys = pkgsObj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // getJSONObject throws JSONException if an entry is not an object, hence the
                    // @Throws.
                    add(DarkmoonPackage.from(key, pkgsObj.getJSONObject(key)))
                }
            }
            return DarkmoonBusiness(
                businessName = json.optString("business_name", "Sample Studio"),
                tagline = json.optString("tagline"),
                packages = pkgs,
            )
        }
    }
}
