/*
 * Immutable record of one local file: its content Uri, ids, names, path, MIME type, size and
 * modification time.
 */
package com.qualevel.neural.backup

import android.net.Uri

data class LocalBackupFile(
    val stableId: String,
    val sourceId: String,
    val uri: Uri,
    val displayName: String,
    val relativePath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long
)
