package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the onboarding flag, defaulting to false when it was never stored.
class SettingsStoreOnboardedCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Only a missing key falls back to false; a stored value always wins.
        downstream.emit(value[SettingsStore.Keys.ONBOARDED] ?: false)
    }
}
