/*
 * Moves a backup from the restore confirmation into the pending restore slot and then opens the
 * launcher.
 */
package com.qualevel.neural.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.qualevel.neural.backup.RemoteBackupFile

internal class RestoreFileAction(
    private val file: RemoteBackupFile,
    private val restoreLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val confirmRestoreFile: MutableState<RemoteBackupFile?>,
    private val restoreFile: MutableState<RemoteBackupFile?>,
) : () -> Unit {
    override fun invoke() {
        confirmRestoreFile.value = null
        restoreFile.value = file
        // Launched with null input; restoreFile is set first, so the file is already recorded when
        // the launcher's result arrives.
        restoreLauncher.launch(null)
    }
}
