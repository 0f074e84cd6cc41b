/*
 * Emits the stored HTTPS flag, or when it is unset, whether store.defaultUri has scheme "https",
 * so an explicit false still overrides an https default.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsHttpsCollector(private val downstream: FlowCollector<Boolean>, private val store: SettingsStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[SettingsStore.Keys.HTTPS] ?: (store.defaultUri.scheme == "https"))
    }
}
