/*
 * Erases the saved account email and password and sets remember-login to false rather than
 * removing it.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearLoginCredentialsPrefs() {
    remove(SettingsStore.Keys.ACCOUNT_EMAIL)
    remove(SettingsStore.Keys.ACCOUNT_PASSWORD)
    this[SettingsStore.Keys.REMEMBER_LOGIN] = false
}
