/*
 * Records the enabled flag under HEY_ATLAS_LISTEN, replacing any earlier value.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.setHeyAtlasListenPrefs(enabled: Boolean) {
    this[SettingsStore.Keys.HEY_ATLAS_LISTEN] = enabled
}
