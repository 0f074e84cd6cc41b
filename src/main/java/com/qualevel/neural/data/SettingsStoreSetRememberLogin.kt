/*
 * Builds an edit lambda that records the remember-login choice.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

import com.qualevel.neural.data.SettingsStore.Keys

fun setRememberLoginEdit(
    remember: Boolean,
): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[Keys.REMEMBER_LOGIN] = remember
    if (!remember) {
        prefs.remove(Keys.ACCOUNT_EMAIL)
        prefs.remove(Keys.ACCOUNT_PASSWORD)
    }
}
