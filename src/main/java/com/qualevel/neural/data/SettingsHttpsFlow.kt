/*
 * Exposes the HTTPS setting as a Flow<Boolean> by collecting upstream Preferences through a
 * SettingsHttpsCollector created for each collect call.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsHttpsFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsHttpsCollector(collector, store))
    }
}
