package com.qualevel.neural.data

/**
 * Flags and configured device count describing automation availability.
 */
data class AutomationStatus(
    val enabled: Boolean,
    val readOnly: Boolean,
    val configuredDevices: Int,
    val externalServiceInstalled: Boolean,
    val requiresAdminSetup: Boolean,
)
