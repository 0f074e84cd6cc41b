/*
 * Three management screens for models, storage with backups, and family media share one pattern:
 * each keeps a ManagementUiState in Compose state and loads it in a LaunchedEffect keyed on a
 * refresh counter. Each screen renders a loading panel, a failure panel whose retry bumps the
 * counter, or the ready page. Actions that change server state first set a flag or a pending value
 * that opens an AlertDialog. Only the dialog's confirm button launches the API call in a
 * remembered coroutine scope, and after the reply the counter is bumped so the data reloads. A
 * small formatter turns ages in seconds into short text.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.data.server.ModelInventory
import com.qualevel.neural.ui.components.AtlasAction
import com.qualevel.neural.ui.components.AtlasActionComparison
import com.qualevel.neural.ui.components.AtlasPage
import com.qualevel.neural.ui.components.AtlasRow
import com.qualevel.neural.ui.components.AtlasSectionHeader
import com.qualevel.neural.ui.components.AtlasStateKind
import com.qualevel.neural.ui.components.AtlasStatePanel
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

@Composable
fun ModelsScreen(atlasApi: AtlasApi) {
    // The screen starts in Loading, so nothing from the inventory is drawn before the first fetch
    // completes.
    var state by remember { mutableStateOf<ManagementUiState<ModelInventory>>(ManagementUiState.Loading) }
    // This counter is the only key of this screen's LaunchedEffect, so incrementing it is how a
    // retry or a finished action reloads the inventory.
    var refresh by remember { mutableIntStateOf(0) }
    var modelName by remember { mutableStateOf("") }
    // A non-null pair of action and model name opens the confirmation dialog. Clearing it to null
    // closes the dialog, whether by confirming, cancelling or dismissing.
    var pending by remember { mutableStateOf<Pair<String, String>?>(null) }
    var actionMessage by remember { mutableStateOf<String?>(null) }
    // This is set from the last action's result and is read only when actionMessage is shown, to
    // choose between the error and success panel styles.
    var actionFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // State is reset to Loading before each fetch, so every reload, including the one after an
    // action, swaps the page for the loading panel. The modelName, pending and message values live
    // outside state and survive the reload.
    LaunchedEffect(refresh) {
        state = ManagementUiState.Loading
        state = ManagementStateReducer.from(atlasApi.modelInventory())
    }

    // The pair is destructured into the action string and the model name that the dialog title,
    // text and confirm call all use.
    pending?.let { (action, name) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text("${action.replaceFirstChar { it.uppercase(Locale.ROOT) }} model?") },
            text = {
                Text(
                    when (action) {
                        "delete" -> "Permanently delete $name? Configured models remain server-protected."
                        "unload" -> "Unload $name from memory? It stays installed."
                        else -> "Download $name? This can use significant bandwidth and storage."
                    }
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        pending = null
                        scope.launch {
                            // Any action other than "delete" or "unload" is sent as a download.
                            // Both success and error text end up in actionMessage; actionFailed
                            // tells them apart.
                            actionMessage = when (action) {
                                "delete" -> atlasApi.deleteModel(name)
                                "unload" -> atlasApi.unloadModel(name)
                                else -> atlasApi.downloadModel(name)
                            }.let { result ->
                                actionFailed = result is TypedApiResult.Error
                                // This when has only Success and Error branches and is used as a
                                // value, so those are the two result kinds the casts in the other
                                // screens rely on.
                                when (result) {
                                    is TypedApiResult.Success -> result.value.message
                                    is TypedApiResult.Error -> result.message
                                }
                            }
                            // The counter is bumped whether the call succeeded or failed, so the
                            // inventory is re-read after every confirmed action.
                            refresh += 1
                        }
                    }
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } }
        )
    }

    // Copying state into a local val lets the Failed and Ready branches smart-cast it to read
    // message and value.
    when (val current = state) {
        ManagementUiState.Loading -> AtlasStatePanel("Loading models", "Reading model inventory from Atlas.", AtlasStateKind.Loading)
        is ManagementUiState.Failed -> AtlasStatePanel("Models unavailable", current.message, AtlasStateKind.Offline, onRetry = { refresh += 1 })
        is ManagementUiState.Ready -> AtlasPage {
            item { AtlasSectionHeader("Models", "Installed inventory, listed jobs, and confirmed lifecycle actions.") }
            item {
                Row {
                    OutlinedTextField(
                        value = modelName,
                        onValueChange = { modelName = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Model name") }
                    )
                    // The name is trimmed before it is stored, so "  llama  " is sent as "llama".
                    // The button stays disabled while the trimmed text is empty, so a download is
                    // never requested with a blank name. Pressing it also clears the previous
                    // result text.
                    Button(
                        onClick = {
                            pending = "download" to modelName.trim()
                            actionMessage = null
                        },
                        modifier = Modifier.semantics { contentDescription = "Start model download" },
                        enabled = modelName.trim().isNotEmpty()
                    ) { Text("Download") }
                }
                // The result panel sits in the same item as the input row, so it appears directly
                // under the download field.
                actionMessage?.let { AtlasStatePanel("Model request", it, if (actionFailed) AtlasStateKind.Error else AtlasStateKind.Success, Modifier.fillMaxWidth()) }
            }
            if (current.value.models.isEmpty()) {
                // With no installed models, this single empty panel replaces the model rows.
                item { AtlasStatePanel("No installed models", "Installed, loaded, and disk-location facts will appear here.", AtlasStateKind.Empty) }
            } else {
                // Each ModelRow reports its action through a callback that only sets pending, so
                // every row action still goes through the confirmation dialog.
                current.value.models.forEach { model ->
                    item(key = model.name) { ModelRow(model) { action, name -> pending = action to name } }
                }
            }
            // Only jobs whose status is exactly "queued" or "running" get a row; any other status
            // is hidden.
            current.value.jobs.filter { setOf("queued", "running").contains(it.status) }.forEach { job ->
                item(key = job.id) { ModelJobRow(job) }
            }
            item {
                AtlasActionComparison(
                    listOf(
                        AtlasAction("download", "Download model"),
                        AtlasAction("unload", "Unload model"),
                        AtlasAction("delete", "Delete model")
                    ),
                    "Confirmation is required for every model action."
                )
            }
        }
    }
}

@Composable
fun StorageBackupsScreen(atlasApi: AtlasApi) {
    var state by remember { mutableStateOf<ManagementUiState<StorageBundle>>(ManagementUiState.Loading) }
    var refresh by remember { mutableIntStateOf(0) }

    LaunchedEffect(refresh) {
        state = ManagementUiState.Loading
        // The first async is awaited before the second one is created, so the backup request
        // starts only after the storage request has returned.
        val (storage, backups) = coroutineScope {
            async { atlasApi.storageStatus() }.await() to async { atlasApi.backupStatus() }.await()
        }
        // Storage is checked before backups, so if both fail, only the storage message is shown.
        state = when {
            storage is TypedApiResult.Error -> ManagementUiState.Failed(storage.message)
            backups is TypedApiResult.Error -> ManagementUiState.Failed(backups.message)
            else -> ManagementUiState.Ready(
                StorageBundle(
                    (storage as TypedApiResult.Success).value,
                    (backups as TypedApiResult.Success).value
                )
            )
        }
    }

    when (val current = state) {
        ManagementUiState.Loading -> AtlasStatePanel("Loading storage", "Checking pools, disks, and backup freshness.", AtlasStateKind.Loading)
        is ManagementUiState.Failed -> AtlasStatePanel("Storage unavailable", current.message, AtlasStateKind.Offline, onRetry = { refresh += 1 })
        is ManagementUiState.Ready -> AtlasPage {
            item { AtlasSectionHeader("Storage", "Pools, filesystems, and disks reported by Atlas.") }
            // A stale inventory adds a warning panel with its own retry button but still shows all
            // the data below it.
            if (current.value.storage.stale) {
                item {
                    AtlasStatePanel(
                        "Storage freshness degraded",
                        "The last inventory mixes fresh and stale facts.",
                        AtlasStateKind.Offline,
                        Modifier.fillMaxWidth(),
                        onRetry = { refresh += 1 }
                    )
                }
            }
            // The empty-pools panel is added as well as, not instead of, the filesystem and disk
            // rows that follow.
            if (current.value.storage.pools.isEmpty()) item {
                AtlasStatePanel("No pools reported", "Pool inventory is unavailable on this host.", AtlasStateKind.Empty)
            }
            current.value.storage.pools.forEach { pool ->
                item(key = pool.name) { StoragePoolRow(pool) }
            }
            current.value.storage.filesystems.forEach { filesystem ->
                item(key = "fs-${filesystem.mount}") { StorageFilesystemRow(filesystem) }
            }
            current.value.storage.disks.forEach { disk ->
                item(key = "disk-${disk.name}") { StorageDiskRow(disk) }
            }
            item {
                AtlasActionComparison(
                    listOf(
                        AtlasAction("rescan", "Rescan storage"),
                        AtlasAction("scrub", "Run ZFS scrub", Icons.Outlined.Security)
                    ),
                    "Rescan sends {} and preserves stale facts labeled stale. Scrub takes no pool parameter."
                )
            }
            item { AtlasSectionHeader("Backups", "Freshness is calculated from backup completion timestamps.") }
            // The hourly and golden records are always shown in that order, each keyed by its own
            // kind.
            listOf(current.value.backups.hourly, current.value.backups.golden).forEach { backup ->
                item(key = backup.kind) { BackupRow(backup) }
            }
            // The refresh counter is passed in, so this item gets a new argument on each reload.
            item { BackupCheckedAt(refresh) }
        }
    }
}

@Composable
fun FamilyMediaScreen(atlasApi: AtlasApi) {
    var state by remember { mutableStateOf<ManagementUiState<FamilyMediaBundle>>(ManagementUiState.Loading) }
    var refresh by remember { mutableIntStateOf(0) }
    var query by remember { mutableStateOf("") }
    var submittedQuery by remember { mutableStateOf("") }
    var confirmRescan by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The effect restarts when either the counter or the submitted query changes. A new search
    // therefore re-reads family and media status too. Submitting the same trimmed text again does
    // not change the key, so it triggers no reload.
    LaunchedEffect(refresh, submittedQuery) {
        state = ManagementUiState.Loading
        // All three requests are created before any is awaited, so they run concurrently inside
        // the scope.
        val (family, media, items) = coroutineScope {
            val familyCall = async { atlasApi.familyStatus() }
            val mediaCall = async { atlasApi.mediaStatus() }
            val itemsCall = async { atlasApi.mediaItems(submittedQuery) }
            Triple(familyCall.await(), mediaCall.await(), itemsCall.await())
        }
        // The first failure in family, media, items order wins, and its message becomes the
        // failure panel text.
        state = when {
            family is TypedApiResult.Error -> ManagementUiState.Failed(family.message)
            media is TypedApiResult.Error -> ManagementUiState.Failed(media.message)
            items is TypedApiResult.Error -> ManagementUiState.Failed(items.message)
            else -> ManagementUiState.Ready(
                FamilyMediaBundle(
                    (family as TypedApiResult.Success).value,
                    (media as TypedApiResult.Success).value,
                    (items as TypedApiResult.Success).value
                )
            )
        }
    }

    if (confirmRescan) {
        AlertDialog(
            onDismissRequest = { confirmRescan = false },
            title = { Text("Rescan media index?") },
            text = { Text("Atlas will submit your recognized voice proof through the existing media rescan boundary.") },
            confirmButton = {
                Button(
                    onClick = {
                        confirmRescan = false
                        scope.launch {
                            // Success and error text both go into message with no flag to tell
                            // them apart, so both are shown in the same secondary color.
                            message = atlasApi.rescanMedia().let {
                                when (it) {
                                    is TypedApiResult.Success -> it.value.message
                                    is TypedApiResult.Error -> it.message
                                }
                            }
                            // The counter is bumped after every rescan reply, so all three
                            // requests reload.
                            refresh += 1
                        }
                    }
                ) { Text("Rescan") }
            },
            dismissButton = { TextButton(onClick = { confirmRescan = false }) { Text("Cancel") } }
        )
    }

    when (val current = state) {
        ManagementUiState.Loading -> AtlasStatePanel("Loading family media", "This requires a recognized family voice session.", AtlasStateKind.Loading)
        is ManagementUiState.Failed -> AtlasStatePanel("Family media unavailable", current.message, AtlasStateKind.Offline, onRetry = { refresh += 1 })
        is ManagementUiState.Ready -> AtlasPage {
            item { AtlasSectionHeader("Family and media", "Voice-proof state, enrolled people, and enabled media indexing.") }
            item {
                // Underscores in proofState become spaces for the title, so "not_recognized" reads
                // "not recognized". Only the exact value "recognized" gets the success style.
                AtlasStatePanel(
                    "Voice proof is ${current.value.family.proofState.replace('_', ' ')}",
                    current.value.family.guidance,
                    if (current.value.family.proofState == "recognized") AtlasStateKind.Success else AtlasStateKind.Empty,
                    Modifier.fillMaxWidth()
                )
            }
            item { AtlasSectionHeader("People", "Enrolled family members.") }
            current.value.family.people.forEach { person ->
                item(key = person.id) { FamilyPersonRow(person) }
            }
            item {
                Row {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        label = { Text("Search media") }
                    )
                    // The search button is never disabled. A blank field is submitted as an empty
                    // string, which is passed to mediaItems as is.
                    Button(
                        onClick = { submittedQuery = query.trim() },
                        modifier = Modifier.semantics { contentDescription = "Search media index" }
                    ) { Text("Search") }
                }
                AtlasStatePanel(
                    if (current.value.media.enabled) "Media search available" else "Media disabled",
                    "${current.value.media.itemCount} indexed item(s) at ${current.value.media.root ?: "no configured root"}.",
                    if (current.value.media.enabled) AtlasStateKind.Success else AtlasStateKind.Empty,
                    Modifier.fillMaxWidth(),
                    onRetry = if (current.value.media.enabled) ({ confirmRescan = true }) else null
                )
                message?.let { status -> Text(status, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.secondary) }
            }
            if (current.value.items.isEmpty()) {
                item {
                    // The empty text depends on whether a search was submitted, so an empty index
                    // and an unmatched search read differently.
                    AtlasStatePanel("No media results", if (submittedQuery.isBlank()) "Your index has no visible items." else "No visible item matched the search.", AtlasStateKind.Empty)
                }
            } else {
                current.value.items.forEach { media ->
                    item(key = media.id) {
                        // A blank kind is shown as "item", and the age goes through formatAgeUi.
                        // For example, a video aged 7200 seconds reads "video · 2h ago".
                        AtlasRow(media.title, "${media.kind.ifBlank { "item" }} · ${formatAgeUi(media.ageSeconds)} ago", AtlasStateKind.Success)
                    }
                }
            }
        }
    }
}

/**
 * A healthy value maps to the theme's secondary color; anything else maps to tertiary.
 */
@Composable
private fun statusColorUi(healthy: Boolean): Color =
    if (healthy) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.tertiary

/**
 * Only the largest unit that fits is shown, and integer division drops the remainder. So 5400
 * gives "1h", 86399 gives "23h" and 90000 gives "1d". Anything under 60, including negative
 * values, is printed as plain seconds.
 */
fun formatAgeUi(seconds: Long): String = when {
    seconds >= 86_400L -> "${seconds / 86_400L}d"
    seconds >= 3_600L -> "${seconds / 3_600L}h"
    seconds >= 60L -> "${seconds / 60L}m"
    else -> "${seconds}s"
}
