/*
 * Immutable value pairing an upload session id with a file id and an offset.
 */
package com.qualevel.neural.backup

data class UploadSession(
    val id: String,
    val fileId: String,
    val offset: Long
)
