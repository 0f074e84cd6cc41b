/*
 * Emits the stored host, passed through SettingsStore.sanitizeHost.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences

import com.qualevel.neural.data.SettingsStore.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun SettingsStore.hostFlow(source: Flow<Preferences>): Flow<String> = source.map { prefs ->
    val raw = prefs[Keys.HOST] ?: defaultUri.host ?: "home-server.example"
    SettingsStore.sanitizeHost(raw)
}
