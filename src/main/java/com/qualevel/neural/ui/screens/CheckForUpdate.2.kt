package com.qualevel.neural.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.update.UpdateCheckResult
import com.qualevel.neural.update.UpdateChecker
import com.qualevel.neural.update.UpdateInfo

/**
 * Runs one check and reports it. pendingUpdate is only ever set, never cleared, so an earlier
 * available update stays after a later failure.
 */
suspend fun checkForUpdate(
    context: Context,
    settingsStore: SettingsStore,
    checkingUpdate: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    pendingUpdate: MutableState<UpdateInfo?>,
) {
    checkingUpdate.value = true
    val checker = UpdateChecker(context, settingsStore)
    val result = checker.checkForUpdate()
    // The busy flag drops before the status text is written.
    checkingUpdate.value = false
    val status = when (result) {
        is UpdateCheckResult.Available -> {
            "⬆ Update available: v${result.info.versionName} — tap Update now above"
        }
        is UpdateCheckResult.UpToDate -> {
            "✅ Atlas Neural is up to date."
        }
        is UpdateCheckResult.Failed -> {
            "❌ ${result.message}"
        }
    }
    statusMessage.value = status
    if (result is UpdateCheckResult.Available) {
        pendingUpdate.value = result.info
    }
}
