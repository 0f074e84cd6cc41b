package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.SettingsStore

/**
 * Suspends for as long as hostFlow keeps emitting; cancel the caller to stop.
 */
internal suspend fun observeHost(settingsStore: SettingsStore, host: MutableState<String>) {
    settingsStore.hostFlow.collect { value ->
        // Prefill only while the field is still empty
        if (host.value.isEmpty()) host.value = value
    }
}
