package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.TypedApiResult
import org.junit.Assert.assertEquals
import org.junit.Test

class ServerRulesTest {
    @Test
    fun managementStateReducerAndBackoff() {
        assertEquals(ManagementUiState.Ready(3), ManagementStateReducer.from(TypedApiResult.Success(3)))
        assertEquals(ManagementUiState.Failed("no"), ManagementStateReducer.from(TypedApiResult.Error("no", 500)))
        assertEquals(listOf(1_500L, 1_500L, 3_000L, 30_000L), listOf(0, 1, 2, 6).map(RetryBackoff::delayMillis))
    }
}
