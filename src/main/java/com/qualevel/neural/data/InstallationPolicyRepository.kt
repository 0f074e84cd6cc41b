package com.qualevel.neural.data

/**
 * Policies older than the cached revision are ignored, and an equal revision still overwrites the
 * lock flag.
 */
internal fun applyAuthoritativePolicy(
    cached: CachedInstallationPolicy,
    authoritative: AuthoritativeInstallationPolicy,
): CachedInstallationPolicy =
    if (authoritative.revision < cached.revision) {
        cached
    } else {
        CachedInstallationPolicy(
            locked = authoritative.desiredLocked,
            revision = authoritative.revision,
        )
    }

/**
 * Null when stale, using the same >= rule as applyAuthoritativePolicy.
 */
internal fun acceptedAuthoritativePolicy(
    cached: CachedInstallationPolicy,
    authoritative: AuthoritativeInstallationPolicy,
): AuthoritativeInstallationPolicy? =
    authoritative.takeIf { it.revision >= cached.revision }
