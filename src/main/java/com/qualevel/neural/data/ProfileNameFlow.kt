/*
 * Turns a preferences flow into a flow of profile names, giving each collect a fresh
 * ProfileNameCollector that shares this SettingsStore.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ProfileNameFlow(
    private val flow: Flow<Preferences>,
    private val store: SettingsStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(ProfileNameCollector(collector, store))
    }
}
