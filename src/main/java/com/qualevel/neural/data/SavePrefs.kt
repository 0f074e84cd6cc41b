/*
 * Writes host, port and HTTPS flag for a server connection; port and HTTPS come from the
 * arguments, not from repaired.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.savePrefs(
    repaired: ServerConnection,
    usePort: Int,
    useHttps: Boolean,
    password: String?,
    store: SettingsStore
) {
    this[SettingsStore.Keys.HOST] = repaired.host
    this[SettingsStore.Keys.PORT] = usePort.toString()
    this[SettingsStore.Keys.HTTPS] = useHttps
    // A null password leaves any stored one untouched; otherwise only the encrypted form is saved.
    if (password != null) this[SettingsStore.Keys.PASSWORD] = store.secrets.encrypt(password)
}
