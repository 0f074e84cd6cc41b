/*
 * Composes the library part of the backup screen from state that it does not create: every
 * MutableState comes in through the constructor, and the same instances go to the click handlers.
 * Typing changes only search; the list changes when a filter, sort or Refresh click calls refresh,
 * which reads the search at that moment. The Restore and Delete buttons and the selection taps
 * only write the chosen file into confirmRestoreFile, deleteFile or selectedFile, and this class
 * never reads those states back.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.ui.components.AtlasSectionTitle
import kotlinx.coroutines.CoroutineScope

/** Library section of the backup screen: search, media filter and sort pickers, refresh and the list of backed-up files. */
class BackupLibrarySection(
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
    private val deleteFile: MutableState<RemoteBackupFile?>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * Implementing the composable function type lets an instance be passed directly as a Column's
     * content lambda; columnScope itself is not used.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // The count is the size of the current list, so it reflects whatever search, filter and
        // sort produced that list.
        AtlasSectionTitle("Library", "${remoteFiles.value.size} items shown")
        // onValueChange only stores the text and starts no reload, so the list keeps the previous
        // search until one of the buttons below is clicked.
        OutlinedTextField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search metadata") },
            singleLine = true,
        )
        // New handler objects are built each time this composes, but they hold the state objects
        // rather than copies of their values, so a click always reads the latest search and sort.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The first value of each pair is stored in mediaFilter and the second is the label.
            // The click handler also receives search and sort, so the reload keeps them.
            listOf("" to "All", "image" to "Photos", "video" to "Videos").forEach { (value, label) ->
                TextButton(
                    onClick = BackupScreenFilterClick(value, mediaFilter, scope, repository, loading, serverStatus, statusText, search, sort, remoteFiles),
                ) { BackupScreenFilterLabel(value, label, mediaFilter) }
            }
        }
        // For example, with search "beach" and filter "video", clicking Largest stores "largest"
        // and reloads videos that match beach, largest first.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Stored sort keys differ from their labels ("path" shows as "Name"), so keep them
            // unchanged in both the click and label classes.
            listOf("newest" to "Newest", "path" to "Name", "largest" to "Largest").forEach { (value, label) ->
                TextButton(
                    onClick = BackupScreenSortClick(value, sort, scope, repository, loading, serverStatus, statusText, search, mediaFilter, remoteFiles),
                ) { BackupScreenSortLabel(value, label, sort) }
            }
        }
        // Refresh changes no setting, so it is the way to apply a typed search while keeping the
        // current filter and sort.
        OutlinedButton(
            onClick = BackupScreenRefreshClick(scope, repository, loading, serverStatus, statusText, search, mediaFilter, sort, remoteFiles),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Refresh") }
        // This is skipped while loading, so an empty list is not reported during a fetch.
        if (!loading.value && remoteFiles.value.isEmpty()) {
            Text("No backed-up files yet.")
        }
        // A plain forEach composes every row and thumbnail at once, without lazy recycling.
        remoteFiles.value.forEach { file ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The thumbnail and the name both set the same selection.
                BackupThumbnail(
                    file = file,
                    repository = repository,
                    modifier = Modifier
                        .size(72.dp)
                        .clickable { selectedFile.value = file },
                )
                // Weight gives the text the remaining width, so the two icon buttons stay at the
                // row end.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    // The clickable is on the text itself, so only the area of the name, not the
                    // whole column, selects the file.
                    Text(
                        text = file.name,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable { selectedFile.value = file },
                    )
                    // The size and the relative path share one small line, joined by a middle dot.
                    Text(
                        text = "${formatBytesUi(file.sizeBytes)} · ${file.relativePath}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Restore and delete only record the file in state; nothing is restored or deleted
                // from this row.
                IconButton(onClick = { confirmRestoreFile.value = file }) {
                    Icon(Icons.Default.Refresh, contentDescription = "Restore")
                }
                // Setting deleteFile leaves remoteFiles unchanged, so the row stays in the list
                // until a later refresh.
                IconButton(onClick = { deleteFile.value = file }) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete")
                }
            }
        }
    }
}
