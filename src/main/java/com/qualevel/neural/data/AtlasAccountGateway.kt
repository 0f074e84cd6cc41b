package com.qualevel.neural.data

/** Talks to the Atlas server. */
interface AtlasAccountGateway {
    suspend fun pingHealth(): ApiResult

    /**
     * Probes the configured server for server selection; the default passes the health check
     * result through as is.
     */
    suspend fun probeServer(): ServerProbe = ServerProbe(pingHealth())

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

/** Outcome of a server probe; reachable is the health check result. */
data class ServerProbe(val reachable: ApiResult)
