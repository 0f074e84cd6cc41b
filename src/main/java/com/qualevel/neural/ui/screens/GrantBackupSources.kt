package com.qualevel.neural.ui.screens

import androidx.compose.runtime.State

import com.qualevel.neural.backup.BackupSource
import com.qualevel.neural.data.SettingsStore

// Appends the granted sources whose id is not configured yet.
internal suspend fun grantBackupSources(
    store: SettingsStore,
    grantedSources: List<BackupSource>,
    sources: State<List<BackupSource>>
) {
    // Existing entries win on an id clash: [a,b] plus granted [b,c] gives [a,b,c]. Duplicates
    // within grantedSources stay.
    val merged = (sources.value + grantedSources.filterNot { source ->
        sources.value.any { it.id == source.id }
    })
    store.setBackupSources(merged)
}
