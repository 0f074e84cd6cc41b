/*
 * Closes the file details by clearing the selected file; no other state changes.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.RemoteBackupFile

internal class DismissFileSelectionAction(
    private val selectedFile: MutableState<RemoteBackupFile?>,
) : () -> Unit {
    override fun invoke() {
        selectedFile.value = null
    }
}
