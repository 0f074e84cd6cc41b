/*
 * Carries the installation fields sent with each policy heartbeat request.
 */
package com.qualevel.neural.data

data class InstallationHeartbeat(
    val installId: String,
    val appSlug: String,
    val deviceName: String,
    val platform: String,
    val appVersion: String,
    val appliedRevision: Long,
)
