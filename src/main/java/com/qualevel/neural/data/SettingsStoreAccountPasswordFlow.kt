/*
 * Adapts a preferences flow into a flow of the decrypted account password by wrapping each
 * downstream collector, so every preferences snapshot yields one string.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreAccountPasswordFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsStoreAccountPasswordCollector(collector, store))
    }
}
