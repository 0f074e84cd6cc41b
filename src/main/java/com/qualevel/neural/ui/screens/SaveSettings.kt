/*
 * Saves the host and port from the screen's fields, then logs in to Atlas and reports the outcome
 * through the status message.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore

internal suspend fun saveSettings(
    settingsStore: SettingsStore,
    atlasApi: AtlasApi?,
    port: MutableState<String>,
    host: MutableState<String>,
    statusMessage: MutableState<String?>,
) {
    // A blank or non-numeric port, such as "abc", falls back to 443.
    val portValue = port.value.toIntOrNull() ?: 443
    val hostValue = host.value.trim()
    settingsStore.save(hostValue, portValue, null)
    // With no client passed in, a new one is built from the settings just saved.
    val api = atlasApi ?: AtlasApi(settingsStore)
    val connectResult = api.ensureLoggedIn()
    val message = when (connectResult) {
        is ApiResult.Success -> "Saved and connected to Atlas"
        is ApiResult.Error -> "Saved. Login: ${connectResult.message}"
    }
    statusMessage.value = message
}
