/*
 * Hands a file from the selection view to the restore confirmation: the selection is cleared, then
 * the same file awaits confirmation.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.RemoteBackupFile

internal class ShowRestoreConfirmAction(
    private val file: RemoteBackupFile,
    private val selectedFile: MutableState<RemoteBackupFile?>,
    private val confirmRestoreFile: MutableState<RemoteBackupFile?>,
) : () -> Unit {
    override fun invoke() {
        selectedFile.value = null
        confirmRestoreFile.value = file
    }
}
