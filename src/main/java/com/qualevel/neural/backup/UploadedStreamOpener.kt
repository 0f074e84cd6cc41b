/*
 * Opens the file's content Uri through the repository context's ContentResolver each time it is
 * invoked, throwing FileNotFoundException with the display name when the resolver returns null.
 */
package com.qualevel.neural.backup

import java.io.FileNotFoundException
import java.io.InputStream

private class UploadedStreamOpener(
    private val repository: PhoneBackupRepository,
    private val file: LocalBackupFile
) : () -> InputStream {
    override fun invoke(): InputStream {
        return repository.context.contentResolver.openInputStream(file.uri) ?: throw FileNotFoundException(file.displayName)
    }
}
