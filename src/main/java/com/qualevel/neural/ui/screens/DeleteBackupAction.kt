/*
 * Acts as a no-argument click callback that closes the delete confirmation and then runs
 * DeleteBackupAndRefresh in a coroutine on the given scope.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements () -> Unit so an instance can stand in for a click lambda; all screen state arrives
 * as MutableState holders that it or the delete step writes.
 */
internal class DeleteBackupAction(
    private val scope: CoroutineScope,
    private val deleteFile: MutableState<RemoteBackupFile?>,
    private val repository: PhoneBackupRepository,
    private val file: RemoteBackupFile,
    private val lastDeleted: MutableState<RemoteBackupFile?>,
    private val statusText: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val search: MutableState<String>,
    private val mediaFilter: MutableState<String>,
    private val sort: MutableState<String>,
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
) : () -> Unit {
    override fun invoke() {
        // Cleared synchronously before launching, so the confirmation closes at once instead of
        // waiting for the network call.
        deleteFile.value = null
        // The same scope is passed on so the delete step can hand it to refresh.
        scope.launch {
            DeleteBackupAndRefresh(
                repository, file, lastDeleted, statusText, scope, loading,
                serverStatus, search, mediaFilter, sort, remoteFiles
            )()
        }
    }
}
