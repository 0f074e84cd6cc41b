/*
 * Copies the cached policy's locked flag and revision into preferences, replacing earlier values.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.MutablePreferences

private fun MutablePreferences.saveInstallationPolicyPrefs(
    policy: CachedInstallationPolicy
) {
    this[SettingsStore.Keys.INSTALLATION_LOCKED] = policy.locked
    this[SettingsStore.Keys.INSTALLATION_POLICY_REVISION] = policy.revision
}
