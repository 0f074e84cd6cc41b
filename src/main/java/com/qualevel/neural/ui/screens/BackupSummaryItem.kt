/*
 * Builds a lazy-list item that draws the phone backup summary card from shared mutable state: a
 * storage quota line with a progress bar, the last backup time, and an undo button for the most
 * recently deleted remote file. The last backup line shows a dash when no status or timestamp is
 * known, and Never when the timestamp is blank. Most parameters are only passed on to
 * UndoDeleteAction for the button's click handler.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.qualevel.neural.backup.BackupServerStatus
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.backup.RemoteBackupFile
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasSectionTitle

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the item content rather than drawing it, so a caller can hand it to a LazyColumn item;
 * state values are read only when that lambda composes, and later changes redraw the card.
 */
@Composable
internal fun BackupSummaryItem(
    serverStatus: MutableState<BackupServerStatus?>,
    loading: MutableState<Boolean>,
    lastDeleted: MutableState<RemoteBackupFile?>,
    scope: CoroutineScope,
    repository: PhoneBackupRepository,
    statusText: MutableState<String>,
    search: MutableState<String>,
    mediaFilter: MutableState<String>,
    sort: MutableState<String>,
    remoteFiles: MutableState<List<RemoteBackupFile>>
): @Composable LazyItemScope.() -> Unit = {
    AtlasCard(
        content = {
            AtlasSectionTitle(
                "Phone Backup",
                "Private copies are isolated to this Atlas account and phone installation."
            )
            val quota = serverStatus.value?.quota
            Text(
                when {
                    // A positive limit is needed both to show usage and to avoid dividing by zero
                    // below; a quota with a limit of 0 falls through to the loading or unavailable
                    // text.
                    quota != null && quota.limitBytes > 0L ->
                        "${formatBytesUi(quota.usedBytes)} of ${formatBytesUi(quota.limitBytes)} used"

                    // Only reached without a usable quota, so a reload in progress shows this text
                    // instead of the unavailable message.
                    loading.value ->
                        "Loading storage quota…"

                    else ->
                        "Storage quota unavailable"
                }
            )
            if (quota != null && quota.limitBytes > 0L) {
                // Cached per quota value and clamped to the indicator's 0..1 range: 12 GB used of
                // a 10 GB limit gives 1.2, which is shown as a full bar.
                val ratio = remember(quota) {
                    { (quota.usedBytes.toFloat() / quota.limitBytes.toFloat()).coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = ratio,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Text(
                "Last backup: ${serverStatus.value?.lastBackupAt?.ifBlank { "Never" } ?: "\u2014"}",
                style = MaterialTheme.typography.bodySmall
            )
            val deleted = lastDeleted.value
            if (deleted != null) {
                // Shown only while a deleted file is held; copying lastDeleted into a local lets
                // the null check carry over to the value handed to the click handler.
                TextButton(
                    onClick = UndoDeleteAction(
                        scope = scope,
                        repository = repository,
                        item = deleted,
                        statusText = statusText,
                        lastDeleted = lastDeleted,
                        loading = loading,
                        serverStatus = serverStatus,
                        search = search,
                        mediaFilter = mediaFilter,
                        sort = sort,
                        remoteFiles = remoteFiles
                    ),
                    content = { Text("Undo last delete") }
                )
            }
        }
    )
}
