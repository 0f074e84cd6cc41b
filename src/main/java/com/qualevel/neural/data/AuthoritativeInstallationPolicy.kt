package com.qualevel.neural.data

/** Desired locked state, policy revision and an optional desired update. */
data class AuthoritativeInstallationPolicy(
    val desiredLocked: Boolean,
    val revision: Long,
    val desiredUpdate: DesiredInstallationUpdate? = null,
)
