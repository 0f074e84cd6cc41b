/*
 * Builds a remembered callback that removes one backup source from the saved settings list.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.qualevel.neural.backup.BackupSource
import com.qualevel.neural.data.SettingsStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun rememberRemoveBackupSourceAction(
    source: BackupSource,
    sources: State<List<BackupSource>>,
    scope: CoroutineScope,
    settingsStore: SettingsStore
): () -> Unit {
    return remember(source, sources, scope, settingsStore) {
        {
            // Saving runs in a coroutine on the given scope, so the click returns at once.
            scope.launch {
                // Matches by id, so every entry sharing that id is dropped; sources.value is read
                // when clicked, not when remembered.
                settingsStore.setBackupSources(sources.value.filterNot { it.id == source.id })
            }
        }
    }
}
