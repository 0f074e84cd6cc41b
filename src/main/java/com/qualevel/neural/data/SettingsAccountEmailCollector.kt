/*
 * Turns each Preferences snapshot into the decrypted account email, passing a missing entry to
 * store.secrets.decrypt as an empty string.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsAccountEmailCollector(private val downstream: FlowCollector<String>, private val store: SettingsStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(store.secrets.decrypt(value[SettingsStore.Keys.ACCOUNT_EMAIL].orEmpty()))
    }
}
