/*
 * Parses an assist reply from JSON into four string fields.
 */
package com.qualevel.neural.data

import org.json.JSONObject

data class DarkmoonAssistResponse(
    val type: String,
    val text: String,
    val jobId: String,
    val suggestedProfile: String,
) {
    companion object {
        /**
         * optString returns an empty string for a missing key, so absent fields never throw;
         * snake_case keys map to camelCase properties.
         */
        fun from(json: JSONObject) = DarkmoonAssistResponse(
            type = json.optString("type"),
            text = json.optString("text"),
            jobId = json.optString("job_id"),
            suggestedProfile = json.optString("suggested_profile"),
        )
    }
}
