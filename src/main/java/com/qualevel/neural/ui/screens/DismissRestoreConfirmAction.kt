/*
 * Closes the restore confirmation by clearing its file; no other state changes.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.RemoteBackupFile

internal class DismissRestoreConfirmAction(
    private val confirmRestoreFile: MutableState<RemoteBackupFile?>,
) : () -> Unit {
    override fun invoke() {
        confirmRestoreFile.value = null
    }
}
