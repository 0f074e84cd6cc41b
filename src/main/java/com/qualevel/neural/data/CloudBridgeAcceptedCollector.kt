package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CloudBridgeAcceptedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unset key emits false, so acceptance reads as off until written.
        collector.emit((value as Preferences)[SettingsStore.Keys.CLOUD_BRIDGE_ACCEPTED] ?: false)
    }
}
