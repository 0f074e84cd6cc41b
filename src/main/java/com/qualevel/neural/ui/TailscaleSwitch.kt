/*
 * Switches the store to the public server and then pings it to confirm the switch worked. The
 * outcome is reported through `onStatus`. `testing` is set true for the duration and reset in
 * `finally`. The steps are ordered: force the server, prepare the transport, then ping.
 */
package com.qualevel.neural.ui

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import java.util.concurrent.CancellationException

internal suspend fun tailscaleSwitch(
    store: SettingsStore,
    api: AtlasApi,
    onStatus: (String) -> Unit,
    testing: MutableState<Boolean>,
) {
    testing.value = true
    try {
        // Must come before the ping and before `currentBaseUrl`, so that both use the switched
        // server.
        store.forcePublicServer()
        store.prepareSecureAccountTransport()
        when (val health = api.pingHealth()) {
            is ApiResult.Success -> {
                // The message reports the URL read after `forcePublicServer`, which is the
                // endpoint that was just pinged.
                onStatus(
                    "Tailscale Funnel ready at ${store.currentBaseUrl()}. Use this when you are away from home Wi-Fi.",
                )
            }

            is ApiResult.Error -> onStatus(
                "Tailscale endpoint set, but unreachable: ${health.message}. Turn on internet/Tailscale, then retry.",
            )
        }
    } catch (c: CancellationException) {
        // Lets cancellation escape so the caller's coroutine stops rather than getting a status.
        throw c
    } catch (e: Exception) {
        // Falls back to a fixed text when the exception has no message.
        onStatus(e.message ?: "Tailscale switch failed.")
    } finally {
        testing.value = false
    }
}
