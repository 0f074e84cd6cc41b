/*
 * Adds a picked document-tree folder to the stored backup sources.
 */
package com.qualevel.neural.ui.screens

import android.net.Uri

import androidx.compose.runtime.State

import com.qualevel.neural.backup.BackupSource
import com.qualevel.neural.backup.BackupSourceKind
import com.qualevel.neural.data.SettingsStore

// Replaces any source with the same id by the picked folder.
internal suspend fun addTreeBackupSource(uri: Uri, store: SettingsStore, sources: State<List<BackupSource>>) {
    // The id is built from the URI, so picking the same folder again gives the same id. The label
    // falls back to "Selected folder" when the URI has no last segment.
    val source = BackupSource(
        id = "saf:$uri",
        kind = BackupSourceKind.SAF_TREE,
        path = uri.toString(),
        label = uri.lastPathSegment ?: "Selected folder"
    )
    // The new entry is always placed last.
    val merged = (sources.value.filterNot { it.id == source.id } + source)
    store.setBackupSources(merged)
}
