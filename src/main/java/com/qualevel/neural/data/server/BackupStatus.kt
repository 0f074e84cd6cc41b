/*
 * Groups the hourly and golden backups with an overall verification state and an optional
 * last-success time.
 */
package com.qualevel.neural.data.server

data class BackupStatus(
    val hourly: BackupItem,
    val golden: BackupItem,
    val latestSuccessAt: Double?,
    val verificationStatus: String,
)
