package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the stored account password in decrypted form; a missing value is decrypted as "".
class SettingsStoreAccountPasswordCollector(
    private val downstream: FlowCollector<String>,
    private val store: SettingsStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val stored = value[SettingsStore.Keys.ACCOUNT_PASSWORD]
        // Decrypt runs on every snapshot, even when no password was stored; the absent key is
        // passed as an empty string instead of being skipped.
        downstream.emit(store.secrets.decrypt(stored ?: ""))
    }
}
