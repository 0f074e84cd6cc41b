/*
 * Closes the delete confirmation by clearing the file it was shown for; no other state changes.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.RemoteBackupFile

internal class DismissDeleteConfirmAction(
    private val deleteFile: MutableState<RemoteBackupFile?>,
) : () -> Unit {
    override fun invoke() {
        deleteFile.value = null
    }
}
