/*
 * Turns each preferences snapshot into a CachedInstallationPolicy, so collectors see every change
 * to the lock flag or revision.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.Preferences

import com.qualevel.neural.data.SettingsStore.Keys

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Keys that were never written read as unlocked with revision 0.
 */
internal fun Flow<Preferences>.installationPolicyFlow(): Flow<CachedInstallationPolicy> = map { prefs ->
    CachedInstallationPolicy(
        locked = prefs[Keys.INSTALLATION_LOCKED] ?: false,
        revision = prefs[Keys.INSTALLATION_POLICY_REVISION] ?: 0L,
    )
}
