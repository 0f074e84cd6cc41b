/*
 * Immutable description of one remote backup file; modifiedAt, deviceId and mediaKind fall back to
 * defaults when omitted.
 */
package com.qualevel.neural.backup

data class RemoteBackupFile(
    val id: String,
    val name: String,
    val relativePath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val createdAt: String,
    val modifiedAt: Long = 0,
    val deviceId: String = "",
    val mediaKind: String = "file"
)
