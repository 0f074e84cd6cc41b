/*
 * Exposes a preferences flow as a Boolean flow by wrapping each downstream collector in a new
 * CloudBridgeAcceptedCollector on every collect call.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CloudBridgeAcceptedFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(CloudBridgeAcceptedCollector(collector))
    }
}
