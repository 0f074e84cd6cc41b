/*
 * Removes only the auth session entry; saved login credentials stay in place.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearAuthSessionPrefs() {
    remove(SettingsStore.Keys.AUTH_SESSION)
}
