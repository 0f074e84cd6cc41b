package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits one profile id per Preferences snapshot.
 */
class ProfileIdCollector<T>(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val it = value as Preferences
        // Absent keys reach the lookup as empty strings.
        val accountId = store.accountId(it[SettingsStore.Keys.AUTH_SESSION].orEmpty())
        collector.emit(store.profileForAccount(it[SettingsStore.Keys.PROFILE_MAP].orEmpty(), accountId).optString("id"))
    }
}
