/*
 * Helpers shared with the backup worker: one decides whether a failed attempt may retry, and the
 * others turn a BackupProgress into WorkManager Data and into notification text.
 */
@file:JvmName("PhoneBackupWorkerKt")

package com.qualevel.neural.backup

import androidx.work.Data

/** Whether a failed attempt may retry, or the run is final. */
fun shouldRetryBackup(runAttemptCount: Int): Boolean =
    runAttemptCount < PhoneBackupWorker.MAX_ATTEMPTS

fun BackupProgress.toWorkData(): Data = Data.Builder()
    .putString("message", message)
    .putString("current_name", currentName)
    .putInt("completed_files", completedFiles)
    .putInt("total_files", totalFiles)
    .putLong("uploaded_bytes", uploadedBytes)
    .putLong("total_bytes", totalBytes)
    .build()

/**
 * Picks the first non-blank choice: the message, then the current file name, then a generic
 * preparing text.
 */
fun BackupProgress.notificationText(): String = when {
    message.isNotBlank() -> message
    currentName.isNotBlank() -> "Backing up ${currentName}"
    else -> "Preparing phone backup…"
}
