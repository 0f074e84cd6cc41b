/*
 * Restores one remote backup file to a chosen URI and reports the result as status text.
 */
package com.qualevel.neural.ui.screens

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.data.ApiResult

internal suspend fun restoreBackup(repository: PhoneBackupRepository, file: RemoteBackupFile, uri: Uri, statusText: MutableState<String>) {
    // On success this sets, for example, "a.zip restored."; on error it shows the repository's
    // message unchanged.
    statusText.value =
        when (val result = repository.restore(file, uri)) {
            is ApiResult.Success -> "${file.name} restored."
            is ApiResult.Error -> result.message
        }
}
