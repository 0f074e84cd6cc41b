/*
 * Adapts upstream Preferences into a Flow<Int>, creating a SettingsPortCollector on each collect
 * so every subscriber gets the resolved port.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsPortFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SettingsPortCollector(collector, store))
    }
}
