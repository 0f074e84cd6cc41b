/*
 * Snapshot of the installation's lock, revision, check progress, last error and offered update.
 */
package com.qualevel.neural.data

data class InstallationPolicyState(
    val locked: Boolean = false,
    val revision: Long = 0,
    val checking: Boolean = true,
    val lastError: String = "",
    val desiredUpdate: DesiredInstallationUpdate? = null,
)
