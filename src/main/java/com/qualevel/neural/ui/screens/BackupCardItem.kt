/*
 * Renders the automatic-backup card as a lazy list item, with a toggle for automatic mode, a
 * manual backup button, a progress bar while a run is active, and a single status line. Every
 * value is read from the passed State objects, so the card recomposes when backup progress, mode
 * or sources change. The toggle and click handlers come from onBackupAutomaticChanged and
 * onBackupNowClick.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.qualevel.neural.backup.BackupAutomaticMode
import com.qualevel.neural.backup.BackupProgress
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasSectionTitle

@Composable
fun LazyItemScope.BackupCardItem(
    progress: State<BackupProgress>,
    automaticMode: State<BackupAutomaticMode>,
    scope: kotlinx.coroutines.CoroutineScope,
    settingsStore: SettingsStore,
    context: android.content.Context,
    sources: State<List<com.qualevel.neural.backup.BackupSource>>,
    statusText: MutableState<String>
) {
    AtlasCard {
        AtlasSectionTitle("Automatic backup", "Runs on unmetered Wi‑Fi while charging.")
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Back up automatically")
            // Any mode other than OFF shows as on; what a toggle writes is left to the handler
            // built from the scope, store and context.
            Switch(
                checked = automaticMode.value != BackupAutomaticMode.OFF,
                onCheckedChange = onBackupAutomaticChanged(scope, settingsStore, context)
            )
        }

        // Disabled when there are no sources or while a run is in progress, so a second backup
        // cannot be started from this button during a running one.
        Button(
            onClick = onBackupNowClick(context, statusText),
            modifier = Modifier.fillMaxWidth(),
            enabled = sources.value.isNotEmpty() && !progress.value.running
        ) {
            BackupButtonLabel(progress)
        }

        if (progress.value.running) {
            // Keyed on the State holder, not its value, so one BackupUploadFraction is kept across
            // updates; it reads progress.value each time it is called, so the bar still advances.
            val fraction = remember(progress) { BackupUploadFraction(progress) }
            LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth())
            // For example, 3 of 10 files done while uploading a file named notes reads as 3/10 ·
            // notes.
            Text("${progress.value.completedFiles}/${progress.value.totalFiles} · ${progress.value.currentName}")
        }
        // Error first, then the progress message, then the last status text
        val message = progress.value.error.ifBlank { progress.value.message.ifBlank { statusText.value } }
        // The error color applies only when error is non-blank, so a progress message or status
        // text shows in the muted variant color.
        Text(
            text = message,
            style = MaterialTheme.typography.bodySmall,
            color = if (progress.value.error.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error
        )
    }
}
