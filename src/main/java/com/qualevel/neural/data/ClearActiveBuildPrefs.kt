/*
 * Drops only the stored active build entry; other preferences stay.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.clearActiveBuildPrefs() {
    remove(SettingsStore.Keys.ACTIVE_BUILD)
}
