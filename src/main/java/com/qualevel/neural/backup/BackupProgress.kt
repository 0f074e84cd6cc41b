/*
 * Immutable snapshot of backup file and byte counters, with status, message and error text.
 */
package com.qualevel.neural.backup

/**
 * The defaults describe a stopped run with nothing counted.
 */
data class BackupProgress(
    val running: Boolean = false,
    val scannedFiles: Int = 0,
    val completedFiles: Int = 0,
    val totalFiles: Int = 0,
    val uploadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val currentName: String = "",
    val message: String = "",
    val error: String = "",
)
