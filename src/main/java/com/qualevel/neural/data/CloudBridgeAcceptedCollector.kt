/*
 * Maps each preferences snapshot to the CLOUD_BRIDGE_ACCEPTED flag, emitting false whenever that
 * key has never been written.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CloudBridgeAcceptedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsStore.Keys.CLOUD_BRIDGE_ACCEPTED] ?: false)
    }
}
