/*
 * Turns a preferences flow into a Boolean flow, wrapping each downstream collector in a new
 * HeyAtlasListenCollector per collect call.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HeyAtlasListenFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(HeyAtlasListenCollector(collector))
    }
}
