/*
 * Callback that marks a backup file as awaiting restore confirmation by writing it into shared
 * state.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.backup.RemoteBackupFile

internal class ConfirmRestoreFileAction(
    private val file: RemoteBackupFile,
    private val confirmRestoreFileState: MutableState<RemoteBackupFile?>
) : () -> Unit {
    override fun invoke() {
        // Replaces any file already pending.
        confirmRestoreFileState.value = file
    }
}
