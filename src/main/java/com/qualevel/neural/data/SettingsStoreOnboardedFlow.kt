/*
 * Turns a preferences flow into the onboarding flag by passing each snapshot through a collector
 * that substitutes false when the key is absent.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsStoreOnboardedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SettingsStoreOnboardedCollector(collector))
    }
}
