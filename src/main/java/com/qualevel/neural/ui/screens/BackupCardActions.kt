/*
 * Builds the callbacks and the button label for the backup card. The automatic toggle maps true to
 * WIFI_CHARGING and false to OFF, the manual button asks PhoneBackupScheduler to run now and sets
 * a status message, and the label changes while the progress state reports a running backup.
 */
package com.qualevel.neural.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualevel.neural.backup.BackupAutomaticMode
import com.qualevel.neural.backup.BackupProgress
import com.qualevel.neural.backup.PhoneBackupScheduler
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Stores the mode for this account and schedules or cancels the automatic backup to match. */
internal fun onBackupAutomaticChanged(
    scope: CoroutineScope,
    settingsStore: SettingsStore,
    context: Context
): (Boolean) -> Unit = { enabled ->
    val mode = if (enabled) BackupAutomaticMode.WIFI_CHARGING else BackupAutomaticMode.OFF
    scope.launch {
        // Both calls run in one coroutine, so the mode is saved before the scheduler is set to it.
        settingsStore.setBackupAutomaticMode(mode)
        PhoneBackupScheduler.setAutomatic(context, mode)
    }
}

/**
 * The status is set as soon as runNow returns, so it reports the backup as queued, not as
 * finished.
 */
internal fun onBackupNowClick(context: Context, statusText: MutableState<String>): () -> Unit = {
    PhoneBackupScheduler.runNow(context)
    statusText.value = "Backup queued."
}

/**
 * The label reads progress.value, so it recomposes whenever the progress state changes.
 */
@Composable
internal fun RowScope.BackupButtonLabel(progress: State<BackupProgress>) {
    Text(if (progress.value.running) "Backing up\u2026" else "Back up now")
}
