package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Migrates a legacy default endpoint, then pins the stored connection to the
 * managed HTTPS endpoint.
 */
private fun MutablePreferences.prepareSecureAccountTransportPrefs() {
    // A missing or non-numeric port reaches the migration as null.
    SettingsStore.migrateLegacyDefault(
        this[SettingsStore.Keys.HOST],
        this[SettingsStore.Keys.PORT]?.toIntOrNull(),
        this[SettingsStore.Keys.HTTPS]
    )?.let { migrated ->
        this[SettingsStore.Keys.HOST] = migrated.host
        this[SettingsStore.Keys.PORT] = migrated.port.toString()
        this[SettingsStore.Keys.HTTPS] = migrated.https
    }
    // These writes run last, so they override the migrated values on every call.
    this[SettingsStore.Keys.HTTPS] = true
    this[SettingsStore.Keys.HOST] = "atlas-server.example"
    this[SettingsStore.Keys.PORT] = "443"
}
