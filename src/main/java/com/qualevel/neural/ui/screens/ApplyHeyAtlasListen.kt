/*
 * Saves the Hey Atlas listen setting, starts or stops the listening service to match, and reports
 * the new mode through the status message.
 */
package com.qualevel.neural.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.service.AtlasListenService

internal suspend fun applyHeyAtlasListen(
    settingsStore: SettingsStore,
    enabled: Boolean,
    context: Context,
    statusMessage: MutableState<in String>,
) {
    // Stored before the service call, so the setting persists even if starting or stopping the
    // service throws.
    settingsStore.setHeyAtlasListen(enabled)
    if (enabled) {
        AtlasListenService.start(context)
        statusMessage.value = "Hey Atlas on — uses more battery"
    } else {
        AtlasListenService.stop(context)
        statusMessage.value = "Hey Atlas off — tap brain to talk"
    }
}
