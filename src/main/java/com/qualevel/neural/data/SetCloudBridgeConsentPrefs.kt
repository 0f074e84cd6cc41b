package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

// Marks the cloud-bridge question as asked and records the answer.
private fun MutablePreferences.setCloudBridgeConsentPrefs(accepted: Boolean) {
    // Asked is set even on refusal, so a decline still counts as answered.
    this[SettingsStore.Keys.CLOUD_BRIDGE_ASKED] = true
    this[SettingsStore.Keys.CLOUD_BRIDGE_ACCEPTED] = accepted
}
