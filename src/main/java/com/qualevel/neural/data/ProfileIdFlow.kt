/*
 * Turns a preferences flow into a flow of profile ids, giving each collect a fresh
 * ProfileIdCollector that shares this SettingsStore.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileIdFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ProfileIdCollector(collector, store))
    }
}
