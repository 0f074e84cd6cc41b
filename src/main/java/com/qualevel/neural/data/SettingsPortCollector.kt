/*
 * Emits the stored port when it is positive, otherwise a fallback chosen from the sanitized host
 * or store.defaultUri.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsPortCollector(private val downstream: FlowCollector<Int>, private val store: SettingsStore) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The host falls back to the default URI host, then to a fixed name, and is sanitized
        // before the comparisons below.
        val host = SettingsStore.sanitizeHost(value[SettingsStore.Keys.HOST] ?: store.defaultUri.host ?: "home-node.example")
        // A stored "8080" is emitted, while "abc", "0" or "-5" go on to the fallback.
        val stored = value[SettingsStore.Keys.PORT]?.toIntOrNull()
        if (stored != null && stored > 0) {
            downstream.emit(stored)
            return
        }
        // No valid stored port: pick one based on the known hosts, then the default URI, else 443.
        val fallback = when {
            host == "home-node.example" -> 443
            host == "192.168.111.183" -> 9443
            store.defaultUri.port > 0 -> store.defaultUri.port
            else -> 443
        }
        downstream.emit(fallback)
    }
}
