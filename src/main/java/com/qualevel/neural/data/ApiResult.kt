package com.qualevel.neural.data

import org.json.JSONObject

/** Outcome of a server call: the response body or an error with its code. */
sealed class ApiResult {
    data class Success(
        val body: String,
        val json: JSONObject?,
    ) : ApiResult()

    /**
     * code is -1 when the caller supplies none.
     */
    data class Error(
        val message: String,
        val code: Int = -1,
    ) : ApiResult()
}
