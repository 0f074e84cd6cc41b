/*
 * Callback that marks a backup file as selected by writing it into shared state.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.backup.RemoteBackupFile

internal class SelectBackupFileAction(
    private val file: RemoteBackupFile,
    private val selectedFileState: MutableState<RemoteBackupFile?>
) : () -> Unit {
    override fun invoke() {
        selectedFileState.value = file
    }
}
