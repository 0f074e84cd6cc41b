package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the "remember login" flag, defaulting to true when it was never stored.
class SettingsStoreRememberLoginCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored false is kept; only a missing key yields true.
        downstream.emit(value[SettingsStore.Keys.REMEMBER_LOGIN] ?: true)
    }
}
