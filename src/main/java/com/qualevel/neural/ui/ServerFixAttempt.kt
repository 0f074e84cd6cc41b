/*
 * Runs a server check for the UI: it raises the testing flag, prepares the account transport, lets
 * the settings store choose a server using the API's reachability probe, and reports the outcome
 * through onStatus. The finally block lowers testing on every exit, including the early return and
 * any error.
 */
package com.qualevel.neural.ui

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import java.util.concurrent.CancellationException

internal suspend fun serverFixAttempt(
    settingsStore: SettingsStore,
    onStatus: (String) -> Unit,
    testing: MutableState<Boolean>,
    atlasApi: AtlasApi,
) {
    testing.value = true
    try {
        settingsStore.prepareSecureAccountTransport()
        val reachable = settingsStore.autoSelectReachableServer {
            atlasApi.isReachable()
        }
        if (!reachable) {
            onStatus(
                "Cannot reach Atlas on Tailscale (relay-host.example) or home Wi-Fi (192.168.111.183:9443). " +
                    "Check internet and that Tailscale Funnel is up when away from home.",
            )
            return
        }
        onStatus("Atlas reachable at ${settingsStore.currentBaseUrl()}. Try sign in again.")
    } catch (e: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a failure.
        throw e
    } catch (e: Exception) {
        // An exception without a message falls back to a fixed text.
        onStatus(e.message ?: "Server fix failed.")
    } finally {
        testing.value = false
    }
}
