/*
 * Describes one backup's availability, freshness, archive size in bytes, age in seconds and
 * verification state.
 */
package com.qualevel.neural.data.server

data class BackupItem(
    val kind: String,
    val available: Boolean,
    val fresh: Boolean,
    val archiveSizeBytes: Long,
    val ageSeconds: Long,
    val verificationStatus: String,
)
