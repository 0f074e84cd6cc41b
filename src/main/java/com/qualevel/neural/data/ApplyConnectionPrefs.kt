package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.applyConnectionPrefs(
    repaired: ServerConnection,
    connection: ServerConnection
) {
    // Host and port come from the repaired connection, not the second argument.
    this[SettingsStore.Keys.HOST] = repaired.host
    this[SettingsStore.Keys.PORT] = repaired.port.toString()
    // HTTPS is always enforced, whatever the connection's own flag says.
    this[SettingsStore.Keys.HTTPS] = true
}
