package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.SettingsStore

/**
 * Runs until cancelled; the stored port is shown as its string form.
 */
internal suspend fun observePort(settingsStore: SettingsStore, port: MutableState<String>) {
    settingsStore.portFlow.collect { value ->
        // Prefill only while the field is still empty
        if (port.value.isEmpty()) port.value = value.toString()
    }
}
