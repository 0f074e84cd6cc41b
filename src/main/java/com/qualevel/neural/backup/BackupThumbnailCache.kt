package com.qualevel.neural.backup

import android.content.Context
import java.io.File
import java.security.MessageDigest

/** Thumbnails of backed-up files kept in the app cache, one file per account and file id. */
class BackupThumbnailCache(context: Context) {
    private val dir = File(context.cacheDir, "backup_thumbnails")

    fun clearAll() {
        dir.deleteRecursively()
    }

    fun get(accountId: String, fileId: String): ByteArray? =
        file(accountId, fileId).takeIf { it.isFile }?.let { runCatching { it.readBytes() }.getOrNull() }

    fun put(accountId: String, fileId: String, bytes: ByteArray) {
        runCatching {
            dir.mkdirs()
            file(accountId, fileId).writeBytes(bytes)
        }
    }

    private fun file(accountId: String, fileId: String): File {
        val key = MessageDigest.getInstance("SHA-256").digest("$accountId\u0000$fileId".toByteArray())
        return File(dir, key.joinToString("") { "%02x".format(it) })
    }
}
