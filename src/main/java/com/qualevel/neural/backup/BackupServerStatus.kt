package com.qualevel.neural.backup

/** The server's view of this account's phone backup, as BackupJson.status reads it. */
data class BackupServerStatus(
    val quota: BackupQuota,
    val fileCount: Int,
    val lastBackupAt: String,
    val files: List<RemoteBackupFile>,
)
