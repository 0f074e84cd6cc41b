/*
 * Checks the pure state rules behind the server screens. ServerStateReducer builds and updates
 * ServerUiState from a cached overview, a load, failures, a new overview and GPU reads.
 * ManagementStateReducer maps a TypedApiResult to a ManagementUiState, and RetryBackoff maps a
 * retry count to a delay. Each reducer call takes a state and returns a new one, so the test
 * chains them and checks which fields each step carries over.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.data.monitoring.GpuStatus
import com.qualevel.neural.data.monitoring.ServerOverview
import com.qualevel.neural.data.monitoring.WorkoutStatus
import com.qualevel.neural.data.server.ServerManagementStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ServerRulesTest {
    private fun overview(at: Long) =
        ServerOverview("idle", "Server", "Atlas", 0f, null, ServerManagementStatus(null, null, null, null), at, JSONObject())

    @Test
    fun serverStateReducerKeepsTheLastOverviewAndCountsRetries() {
        assertTrue(ServerStateReducer.initial(null, 0).initialLoading)
        // A cached overview taken at 1 000 ms is stale at 16 000 ms but not at 15 999 ms. So an
        // age of 15 000 ms already counts as stale, while 14 999 ms does not.
        val cached = ServerStateReducer.initial(overview(1_000), 16_000)
        assertTrue(cached.isCached && cached.isStale && !cached.initialLoading)
        assertFalse(ServerStateReducer.initial(overview(1_000), 15_999).isStale)

        assertTrue(ServerStateReducer.loading(ServerUiState()).initialLoading)
        val refreshing = ServerStateReducer.loading(cached)
        assertTrue(refreshing.refreshing && !refreshing.initialLoading)

        // Two failures in a row raise retryAttempt to 2. The last good overview stays in the
        // state, so the screen can still show it next to the error.
        val failed = ServerStateReducer.failure(ServerStateReducer.failure(refreshing, "down", 20_000), "down", 21_000)
        assertEquals(2, failed.retryAttempt)
        assertEquals("down", failed.error)
        assertSame(cached.overview, failed.overview)
        val ok = ServerStateReducer.overviewSuccess(failed, overview(22_000))
        assertEquals(0, ok.retryAttempt)
        assertNull(ok.error)
        assertFalse(ok.isCached || ok.isStale || ok.refreshing)

        val gpu = GpuStatus("GPU", 80, 40f, WorkoutStatus(true, 0.5f), JSONObject())
        // With no overview yet, gpuSuccess produces none. With one, it folds the GPU's running
        // workout into that overview and moves lastUpdatedAtMillis while keeping
        // lastOverviewAtMillis.
        assertNull(ServerStateReducer.gpuSuccess(ServerUiState(), gpu, 23_000).overview)
        val withGpu = ServerStateReducer.gpuSuccess(ok, gpu, 23_000)
        assertTrue(withGpu.overview!!.workoutRunning)
        assertEquals(23_000L, withGpu.lastUpdatedAtMillis)
        assertEquals(22_000L, withGpu.lastOverviewAtMillis)
        // 37 000 is 15 000 ms after the overview's 22 000, the age that already counted as stale
        // above, even though the GPU read at 23 000 is newer.
        assertTrue(ServerStateReducer.refreshFreshness(withGpu, 37_000).isStale)
    }

    @Test
    fun managementStateReducerAndBackoff() {
        assertEquals(ManagementUiState.Ready(3), ManagementStateReducer.from(TypedApiResult.Success(3)))
        assertEquals(ManagementUiState.Failed("no"), ManagementStateReducer.from(TypedApiResult.Error("no", 500)))
        // Attempts 0 and 1 share the same 1 500 ms delay, attempt 2 waits twice that, and attempt
        // 6 waits 30 000 ms.
        assertEquals(listOf(1_500L, 1_500L, 3_000L, 30_000L), listOf(0, 1, 2, 6).map(RetryBackoff::delayMillis))
    }
}
