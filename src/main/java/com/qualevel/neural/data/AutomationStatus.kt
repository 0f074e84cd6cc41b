/*
 * Flat holder of flags, a device count and manifest identifiers; it computes nothing and enforces
 * no consistency between flags.
 */
package com.qualevel.neural.data

data class AutomationStatus(
    val enabled: Boolean,
    val readOnly: Boolean,
    val configuredDevices: Int,
    val externalServiceInstalled: Boolean,
    val requiresAdminSetup: Boolean,
    val localOnly: Boolean,
    val manifestId: String,
    val manifestStatus: String,
    val actionsAllowed: Boolean,
)
