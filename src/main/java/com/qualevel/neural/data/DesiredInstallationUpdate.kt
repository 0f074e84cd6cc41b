/*
 * Carries one requested app update: its version, its APK URL and its SHA-256 value.
 */
package com.qualevel.neural.data

data class DesiredInstallationUpdate(
    val requestId: String,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
)
