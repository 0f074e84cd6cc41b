/*
 * Immutable snapshot of the server screen that ServerStateReducer replaces with copies;
 * initialLoading starts true because no overview exists yet.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.monitoring.ServerOverview

data class ServerUiState(
    val overview: ServerOverview? = null,
    val initialLoading: Boolean = true,
    val refreshing: Boolean = false,
    val error: String? = null,
    val isCached: Boolean = false,
    val isStale: Boolean = false,
    val lastUpdatedAtMillis: Long? = null,
    val lastOverviewAtMillis: Long? = null,
    val retryAttempt: Int = 0,
    val workoutBusy: Boolean = false,
    val workoutMessage: String? = null,
)
