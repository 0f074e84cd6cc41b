/*
 * Copies every emitted HTTPS value into the state, overwriting it until the flow ends or
 * collection is cancelled.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.SettingsStore

internal suspend fun observeHttps(settingsStore: SettingsStore, https: MutableState<Boolean>) {
    settingsStore.httpsFlow.collect { https.value = it }
}
