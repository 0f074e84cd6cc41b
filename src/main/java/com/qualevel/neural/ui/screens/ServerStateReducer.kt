/*
 * Pure state transitions for the server screen. Each function takes the current ServerUiState plus
 * an event (cached data, load start, overview or GPU result, failure) and returns an updated copy.
 * Staleness is measured from the last full overview's timestamp, so GPU updates move
 * lastUpdatedAtMillis without making an old overview fresh again.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.monitoring.GpuStatus
import com.qualevel.neural.data.monitoring.ServerOverview

internal object ServerStateReducer {
    /**
     * An overview received at 10_000 becomes stale at now 25_000, since 25_000 - 10_000 reaches
     * this threshold.
     */
    const val STALE_AFTER_MILLIS = 15_000L

    fun initial(cached: ServerOverview?, nowMillis: Long): ServerUiState {
        if (cached == null) return ServerUiState()
        return ServerUiState(
            overview = cached,
            initialLoading = false,
            isCached = true,
            isStale = isStale(cached.receivedAtMillis, nowMillis),
            lastUpdatedAtMillis = cached.receivedAtMillis,
            lastOverviewAtMillis = cached.receivedAtMillis,
        )
    }

    /**
     * Shows a full loader only when no overview exists; otherwise it flags a background refresh.
     */
    fun loading(state: ServerUiState): ServerUiState = state.copy(
        initialLoading = state.overview == null,
        refreshing = state.overview != null,
    )

    fun overviewSuccess(state: ServerUiState, overview: ServerOverview): ServerUiState = state.copy(
        overview = overview,
        initialLoading = false,
        refreshing = false,
        error = null,
        isCached = false,
        isStale = false,
        lastUpdatedAtMillis = overview.receivedAtMillis,
        lastOverviewAtMillis = overview.receivedAtMillis,
        retryAttempt = 0,
    )

    fun gpuSuccess(state: ServerUiState, gpu: GpuStatus, nowMillis: Long): ServerUiState {
        // Without an overview the GPU status is discarded, and only staleness is recomputed.
        val current = state.overview ?: return refreshFreshness(state, nowMillis)
        return refreshFreshness(
            state.copy(
                overview = current.withGpu(gpu, nowMillis),
                lastUpdatedAtMillis = nowMillis,
            ),
            nowMillis = nowMillis,
        )
    }

    /**
     * Keeps the prior overview, and retryAttempt grows with each failure until overviewSuccess
     * resets it.
     */
    fun failure(state: ServerUiState, message: String, nowMillis: Long): ServerUiState = refreshFreshness(
        state.copy(
            initialLoading = false,
            refreshing = false,
            error = message,
            retryAttempt = state.retryAttempt + 1,
        ),
        nowMillis = nowMillis,
    )

    fun refreshFreshness(state: ServerUiState, nowMillis: Long): ServerUiState = state.copy(
        isStale = state.lastOverviewAtMillis?.let { isStale(it, nowMillis) } ?: false,
    )

    private fun isStale(updatedAtMillis: Long, nowMillis: Long): Boolean =
        nowMillis - updatedAtMillis >= STALE_AFTER_MILLIS
}
