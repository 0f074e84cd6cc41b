/*
 * Emits the "id" of the current account's profile for every preferences snapshot, resolving the
 * account from the stored session first.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfileIdCollector(
    private val collector: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing session or profile map is passed on as an empty string, not null.
        val accountId = store.accountId(value[SettingsStore.Keys.AUTH_SESSION].orEmpty())
        collector.emit(store.profileForAccount(value[SettingsStore.Keys.PROFILE_MAP].orEmpty(), accountId).optString("id"))
    }
}
