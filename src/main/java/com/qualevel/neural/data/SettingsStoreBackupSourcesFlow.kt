/*
 * Maps each preferences snapshot to the backup sources of the current account, parsed from that
 * account's entry in the object built from the stored string.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences

import com.qualevel.neural.backup.BackupJson
import com.qualevel.neural.backup.BackupSource
import com.qualevel.neural.data.SettingsStore.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun SettingsStore.backupSourcesFlow(source: Flow<Preferences>): Flow<List<BackupSource>> = source.map { prefs ->
    val accountId = accountId(prefs[Keys.AUTH_SESSION].orEmpty())
    val root = decryptedObject(prefs[Keys.BACKUP_SOURCES].orEmpty())
    // An account with no entry gets the JSON array text "[]" before BackupJson.sources parses it.
    BackupJson.sources(root.optString(accountId, "[]"))
}
