/*
 * Tests whether the server can be reached and reports the outcome as a status string. The store is
 * prepared first, then `pingHealth` runs, and its result is turned into a message. The `testing`
 * flag is cleared on every exit path.
 */
package com.qualevel.neural.ui

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import java.util.concurrent.CancellationException

internal suspend fun serverConnectionTest(
    store: SettingsStore,
    api: AtlasApi,
    onStatus: (String) -> Unit,
    serverUrl: String,
    testing: MutableState<Boolean>,
) {
    try {
        // Runs before the ping. Any exception it throws skips the ping and is reported through
        // `onStatus`.
        store.prepareSecureAccountTransport()
        when (val health = api.pingHealth()) {
            is ApiResult.Success -> onStatus("Atlas server is reachable at $serverUrl.")
            is ApiResult.Error -> onStatus(
                "Cannot reach $serverUrl. ${health.message}. Turn on Tailscale or home Wi-Fi, then tap Fix server connection.",
            )
        }
    } catch (c: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of showing up as a failure
        // message.
        throw c
    } catch (e: Exception) {
        onStatus(e.message ?: "Server test failed.")
    } finally {
        // Also runs on cancellation, so the flag never stays true.
        testing.value = false
    }
}
