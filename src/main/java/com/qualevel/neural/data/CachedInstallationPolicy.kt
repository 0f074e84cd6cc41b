/*
 * Pairs a lock flag with a numeric revision; no logic attached.
 */
package com.qualevel.neural.data

data class CachedInstallationPolicy(
    val locked: Boolean,
    val revision: Long,
)
