/*
 * Deletes one remote backup through the repository, turns the outcome into the status text, and
 * then calls refresh with the screen's search, filter and sort state.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.data.ApiResult
import kotlinx.coroutines.CoroutineScope

internal class DeleteBackupAndRefresh(
    private val repository: PhoneBackupRepository,
    private val file: RemoteBackupFile,
    private val lastDeleted: MutableState<RemoteBackupFile?>,
    private val statusText: MutableState<String>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val search: MutableState<String>,
    private val mediaFilter: MutableState<String>,
    private val sort: MutableState<String>,
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
) {
    /**
     * Suspends until repository.delete returns, so it must run inside a coroutine, as
     * DeleteBackupAction does.
     */
    suspend operator fun invoke() {
        // On Success the file is kept in lastDeleted and a fixed message is shown; on Error the
        // repository's message becomes the status text unchanged.
        statusText.value = when (val response = repository.delete(file.id)) {
            is ApiResult.Success -> {
                // Remembered so the deletion can be undone
                lastDeleted.value = file
                "Backup deleted. Undo is available for 30 seconds."
            }
            is ApiResult.Error -> response.message
        }
        // Reached after either outcome, so refresh is called even when the delete failed.
        refresh(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles)
    }
}
