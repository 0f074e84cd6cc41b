/*
 * Maps each preferences snapshot to the signed-in account's automatic backup mode, looked up by
 * account id in the object decryptedObject builds from the stored string.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences

import com.qualevel.neural.backup.BackupAutomaticMode
import com.qualevel.neural.data.SettingsStore.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun SettingsStore.backupModeFlow(source: Flow<Preferences>): Flow<BackupAutomaticMode> = source.map { prefs ->
    val accountId = accountId(prefs[Keys.AUTH_SESSION].orEmpty())
    val modes = decryptedObject(prefs[Keys.BACKUP_AUTOMATIC_MODE].orEmpty())
    // A missing entry yields "OFF", and a name that matches no constant makes valueOf throw, which
    // also falls back to OFF.
    runCatching {
        BackupAutomaticMode.valueOf(modes.optString(accountId, BackupAutomaticMode.OFF.name))
    }.getOrDefault(BackupAutomaticMode.OFF)
}
