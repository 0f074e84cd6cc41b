package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CloudBridgeAskedCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unset key emits false, so downstream never receives null.
        collector.emit((value as Preferences)[SettingsStore.Keys.CLOUD_BRIDGE_ASKED] ?: false)
    }
}
