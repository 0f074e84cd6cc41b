/*
 * Tests whether the Atlas server is reachable and then whether login works, publishing progress to
 * two Compose state holders. The busy flag is raised first and cleared in finally, while the
 * status text moves through progress messages and ends as one combined summary.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun runConnectionTest(
    settingsStore: SettingsStore,
    atlasApi: AtlasApi?,
    testingState: MutableState<Boolean>,
    statusMessageState: MutableState<String?>,
) {
    testingState.value = true
    statusMessageState.value = "Testing Tailscale Funnel / Atlas…"
    try {
        settingsStore.forcePublicServer()
        settingsStore.prepareSecureAccountTransport()
        val api = atlasApi ?: AtlasApi(settingsStore)
        statusMessageState.value = "Pinging Atlas…"
        // A timeout becomes an Error with code -1 rather than an exception, so the login check
        // still runs after a failed ping.
        val health = withTimeoutOrNull(45_000) { api.pingHealth() }
            ?: ApiResult.Error("Ping timed out after 45s", -1)
        statusMessageState.value = "Checking login…"
        val login = withTimeoutOrNull(55_000) { api.ensureLoggedIn() }
            ?: ApiResult.Error("Login check timed out", -1)
        statusMessageState.value = buildString {
            append(
                when (health) {
                    is ApiResult.Success -> "✅ Server reachable (${settingsStore.currentBaseUrl()})"
                    is ApiResult.Error -> "❌ ${health.message}"
                },
            )
            // The login result adds a suffix only if it is Success or Error, e.g. "✅ Server
            // reachable (url) · logged in".
            if (login is ApiResult.Success) append(" · logged in") else if (login is ApiResult.Error) {
                append(" · login: ${login.message}")
            }
        }
    } catch (e: Exception) {
        // Uses the exception's class name when it has no message.
        statusMessageState.value = "❌ Test failed: ${e.message ?: e::class.java.simpleName}"
    } finally {
        testingState.value = false
    }
}
