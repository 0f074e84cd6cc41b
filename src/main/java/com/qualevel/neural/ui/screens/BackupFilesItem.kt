/*
 * Supplies one lazy-list item that shows the backup library inside an AtlasCard. The class is
 * itself a composable function of LazyItemScope, so an instance can be passed directly as
 * lazy-list item content. On each composition it hands all shared states, the coroutine scope and
 * the repository to a new BackupLibrarySection, which it invokes with the card's content receiver.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.ui.components.AtlasCard

import kotlinx.coroutines.CoroutineScope

internal class BackupFilesItem(
    private val remoteFiles: MutableState<List<RemoteBackupFile>>,
    private val search: MutableState<String>,
    private val mediaFilter: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: PhoneBackupRepository,
    private val loading: MutableState<Boolean>,
    private val serverStatus: MutableState<BackupServerStatus?>,
    private val statusText: MutableState<String>,
    private val sort: MutableState<String>,
    private val selectedFile: MutableState<RemoteBackupFile?>,
    private val confirmRestoreFile: MutableState<RemoteBackupFile?>,
    private val deleteFile: MutableState<RemoteBackupFile?>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        AtlasCard {
            // Argument order must match BackupLibrarySection's constructor. Several parameters
            // share a type, so swapping two MutableState<String> values would still compile.
            BackupLibrarySection(
                remoteFiles, search, mediaFilter, scope, repository, loading, serverStatus, statusText,
                sort, selectedFile, confirmRestoreFile, deleteFile
            ).invoke(this)
        }
    }
}
