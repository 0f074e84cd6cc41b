package com.qualevel.neural.ui.screens

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualevel.neural.backup.BackupAutomaticMode
import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.BackupSource
import com.qualevel.neural.backup.BackupSourceKind
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasPage
import com.qualevel.neural.ui.components.AtlasSectionTitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Phone backup: the library on the server, the backup runs, and the sources they read. */
@Composable
fun BackupScreen(settingsStore: SettingsStore, phoneBackupRepository: PhoneBackupRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val repository = phoneBackupRepository
    val tab = remember { mutableStateOf(BackupTab.LIBRARY) }
    val remoteFiles = remember { mutableStateOf(emptyList<RemoteBackupFile>()) }
    val search = remember { mutableStateOf("") }
    val mediaFilter = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf("newest") }
    val loading = remember { mutableStateOf(false) }
    val serverStatus = remember { mutableStateOf<BackupServerStatus?>(null) }
    val statusText = remember { mutableStateOf("") }
    val selectedFile = remember { mutableStateOf<RemoteBackupFile?>(null) }
    val confirmRestoreFile = remember { mutableStateOf<RemoteBackupFile?>(null) }
    val restoreFile = remember { mutableStateOf<RemoteBackupFile?>(null) }
    val deleteFile = remember { mutableStateOf<RemoteBackupFile?>(null) }
    val lastDeleted = remember { mutableStateOf<RemoteBackupFile?>(null) }
    val progress = repository.progress.collectAsState()
    val restoreProgress = repository.restoreProgress.collectAsState()
    val automaticMode = settingsStore.backupAutomaticModeFlow.collectAsState(BackupAutomaticMode.OFF)
    val sources = settingsStore.backupSourcesFlow.collectAsState(emptyList())

    val treeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // Keeps read access across restarts, so later backups can still open the folder.
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            scope.launch { addTreeBackupSource(uri, settingsStore, sources) }
        }
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        val file = restoreFile.value
        restoreFile.value = null
        if (uri != null && file != null) scope.launch { restoreBackup(repository, file, uri, statusText) }
    }
    val mediaPermissions = remember {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        val legacy = granted[Manifest.permission.READ_EXTERNAL_STORAGE] == true
        val grantedSources = buildList {
            if (legacy || granted[Manifest.permission.READ_MEDIA_IMAGES] == true) {
                add(BackupSource("media:images", BackupSourceKind.MEDIA_IMAGES, "images", "Photos"))
            }
            if (legacy || granted[Manifest.permission.READ_MEDIA_VIDEO] == true) {
                add(BackupSource("media:videos", BackupSourceKind.MEDIA_VIDEOS, "videos", "Videos"))
            }
        }
        if (grantedSources.isEmpty()) statusText.value = "Photo and video access was not allowed."
        else scope.launch { grantBackupSources(settingsStore, grantedSources, sources) }
    }
    val launchTree = rememberLaunchTreeAction(treeLauncher)
    val launchMediaPermissions = rememberLaunchMediaPermissionsAction(permissionLauncher, mediaPermissions)

    LaunchedEffect(Unit) {
        refresh(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles)
    }
    // Undo is offered for 30 seconds after a delete.
    LaunchedEffect(lastDeleted.value) {
        if (lastDeleted.value != null) {
            delay(30_000)
            lastDeleted.value = null
        }
    }

    val summary = BackupSummaryItem(
        serverStatus, loading, lastDeleted, scope, repository, statusText, search, mediaFilter, sort, remoteFiles
    )
    Column {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            BackupTab.entries.forEach { option ->
                TextButton(onClick = SelectTabAction(option, tab)) { with(TabLabel(option, tab)) { Label() } }
            }
        }
        if (statusText.value.isNotBlank()) {
            Text(
                statusText.value,
                modifier = Modifier.padding(horizontal = 16.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
        AtlasPage {
            when (tab.value) {
                BackupTab.LIBRARY -> {
                    item(content = summary)
                    // Called by its name: a class that implements a composable function type has no
                    // composable invoke for the list to call.
                    item {
                        BackupFilesItem(
                            remoteFiles, search, mediaFilter, scope, repository, loading, serverStatus, statusText,
                            sort, selectedFile, confirmRestoreFile, deleteFile
                        ).invoke(this)
                    }
                }
                BackupTab.ACTIVITY -> {
                    item { BackupCardItem(progress, automaticMode, scope, settingsStore, context, sources, statusText) }
                    item {
                        AtlasCard {
                            AtlasSectionTitle("Restore", restoreProgress.value.fileName.ifBlank { "Nothing restored yet." })
                            if (restoreProgress.value.message.isNotBlank()) Text(restoreProgress.value.message)
                        }
                    }
                }
                BackupTab.SETTINGS -> item {
                    AtlasCard {
                        AtlasSectionTitle("Backup sources", "Folders and media that Atlas backs up from this phone.")
                        if (sources.value.isEmpty()) Text("No sources chosen yet.")
                        sources.value.forEach { source ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(source.label, modifier = Modifier.weight(1f))
                                TextButton(onClick = rememberRemoveBackupSourceAction(source, sources, scope, settingsStore)) {
                                    Text("Remove")
                                }
                            }
                        }
                        Button(onClick = launchTree, modifier = Modifier.fillMaxWidth()) { Text("Add folder") }
                        OutlinedButton(onClick = launchMediaPermissions, modifier = Modifier.fillMaxWidth()) {
                            Text("Add photos and videos")
                        }
                    }
                }
            }
        }
    }

    selectedFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = DismissFileSelectionAction(selectedFile),
            title = { Text(file.name) },
            text = {
                Column {
                    BackupThumbnail(file = file, repository = repository, modifier = Modifier.size(160.dp))
                    Text("${formatBytesUi(file.sizeBytes)} · ${file.mimeType}")
                    Text(file.relativePath, style = MaterialTheme.typography.bodySmall)
                    if (file.createdAt.isNotBlank()) Text("Backed up ${file.createdAt}", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                TextButton(onClick = ShowRestoreConfirmAction(file, selectedFile, confirmRestoreFile)) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = DismissFileSelectionAction(selectedFile)) { Text("Close") } },
        )
    }
    confirmRestoreFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = DismissRestoreConfirmAction(confirmRestoreFile),
            title = { Text("Restore ${file.name}?") },
            text = { Text("Choose a folder for it. Atlas never overwrites a file of the same name.") },
            confirmButton = {
                TextButton(onClick = RestoreFileAction(file, restoreLauncher, confirmRestoreFile, restoreFile)) {
                    Text("Choose folder")
                }
            },
            dismissButton = { TextButton(onClick = DismissRestoreConfirmAction(confirmRestoreFile)) { Text("Cancel") } },
        )
    }
    deleteFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = DismissDeleteConfirmAction(deleteFile),
            title = { Text("Delete ${file.name}?") },
            text = { Text("It is removed from the Atlas backup. You can undo this for 30 seconds.") },
            confirmButton = {
                TextButton(
                    onClick = DeleteBackupAction(
                        scope, deleteFile, repository, file, lastDeleted, statusText, loading,
                        serverStatus, search, mediaFilter, sort, remoteFiles
                    )
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = DismissDeleteConfirmAction(deleteFile)) { Text("Cancel") } },
        )
    }
}
