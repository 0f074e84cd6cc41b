/*
 * Each collect subscribes to upstream once, routing its snapshots through a new
 * SettingsAuthSessionCollector bound to the given store.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsAuthSessionFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsAuthSessionCollector(collector, store))
    }
}
