/*
 * Builds an edit lambda that writes the onboarded flag when run on MutablePreferences.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

import com.qualevel.neural.data.SettingsStore.Keys

fun setOnboardedEdit(value: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[Keys.ONBOARDED] = value
}
