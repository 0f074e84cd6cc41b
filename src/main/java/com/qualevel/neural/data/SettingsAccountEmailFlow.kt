/*
 * Wraps an upstream Preferences flow so each collector gets a fresh SettingsAccountEmailCollector,
 * and nothing runs until collect is called.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsAccountEmailFlow(private val upstream: Flow<Preferences>, private val store: SettingsStore) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(SettingsAccountEmailCollector(collector, store))
    }
}
