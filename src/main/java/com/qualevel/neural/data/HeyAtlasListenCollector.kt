/*
 * Maps each preferences snapshot to the HEY_ATLAS_LISTEN flag, emitting false whenever that key is
 * absent.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HeyAtlasListenCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.HEY_ATLAS_LISTEN] ?: false)
    }
}
