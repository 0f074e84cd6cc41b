package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HeyAtlasListenCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unset key emits false, so listening reads as off until stored.
        collector.emit((value as Preferences)[SettingsStore.Keys.HEY_ATLAS_LISTEN] ?: false)
    }
}
