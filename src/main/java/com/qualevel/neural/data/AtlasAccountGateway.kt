package com.qualevel.neural.data

/** Talks to the Atlas server. */
interface AtlasAccountGateway {
    suspend fun pingHealth(): ApiResult

    suspend fun exchangeSupabase(accessToken: String): ApiResult

    suspend fun logoutAccount(): ApiResult

    /**
     * Accepts null as well as a refresher, and the refresher itself may return null.
     */
    fun bindAccountSessionRefresher(refresher: (suspend () -> ApiResult?)?)

    /**
     * The default body discards the failure.
     */
    suspend fun logAuthFailure(
        event: String,
        code: Int,
        message: String,
    ) {}
}
