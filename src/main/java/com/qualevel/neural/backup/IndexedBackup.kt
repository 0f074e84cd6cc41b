package com.qualevel.neural.backup

/** One row of backup_items in BackupIndex. */
data class IndexedBackup(
    val accountId: String,
    val installationId: String,
    val stableId: String,
    val fingerprint: String,
    val sessionId: String,
    val remoteFileId: String,
    val uploadedBytes: Long,
    val state: BackupItemState,
    val lastError: String
)
