/*
 * Callback that marks a backup file as the delete target by storing it in shared state.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.backup.RemoteBackupFile

internal class DeleteFileAction(
    private val file: RemoteBackupFile,
    private val deleteFileState: MutableState<RemoteBackupFile?>
) : () -> Unit {
    override fun invoke() {
        deleteFileState.value = file
    }
}
