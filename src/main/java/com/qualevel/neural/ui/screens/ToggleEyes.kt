/*
 * Toggles the phone-control eyes. When they are open, it sends a close command through
 * PhoneCommander. When they are closed, it needs the accessibility service running before it sends
 * an open command. Each path sets a status message.
 */
package com.qualevel.neural.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.phone.AtlasAccessibilityService
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.phone.PhoneCommander

suspend fun toggleEyes(context: Context, api: AtlasApi, statusMessage: MutableState<String?>) {
    // The current state picks the direction: true closes the eyes, false opens them.
    val open = EyesController.eyesOpen.value
    val commander = PhoneCommander(context, api)
    if (open) {
        commander.handleUtterance("close your eyes", true)
        statusMessage.value = "Eyes closed"
        // Closing needs no accessibility check, so this returns before that check.
        return
    }
    // Opening the eyes needs the accessibility service to be running
    if (!AtlasAccessibilityService.isEnabled()) {
        statusMessage.value = "Enable Atlas Accessibility first"
        // Opens the settings screen instead of sending the open command, so the user has to toggle
        // again once the service is enabled.
        commander.openAccessibilitySettings()
        return
    }
    commander.handleUtterance("open your eyes", true)
    statusMessage.value = "Eyes open"
}
