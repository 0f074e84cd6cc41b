/*
 * Reads the installation ID into result, and creates and stores a random UUID when the stored
 * value is missing or blank.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID
import kotlin.jvm.internal.Ref

private fun MutablePreferences.installationIdPrefs(result: Ref.ObjectRef<String>) {
    result.element = this[SettingsStore.Keys.INSTALLATION_ID].orEmpty()
    // A missing key becomes an empty string here, so both cases regenerate.
    if (result.element.isBlank()) {
        result.element = UUID.randomUUID().toString()
        this[SettingsStore.Keys.INSTALLATION_ID] = result.element
    }
}
