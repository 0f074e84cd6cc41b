/*
 * Each collect call subscribes to upstream and maps its snapshots through a new
 * SettingsPasswordCollector, so collectors share only the store.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsPasswordFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsPasswordCollector(collector, store))
    }
}
