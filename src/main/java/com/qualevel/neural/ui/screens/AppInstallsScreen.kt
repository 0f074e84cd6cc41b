/*
 * Shows the managed installations reported by Atlas and lets the user lock, unlock or request an
 * update for each one behind a confirmation dialog. A LaunchedEffect keyed on a refresh counter
 * loads the list and turns the result into a Loading, Failed or Ready state that picks what is
 * drawn. Row buttons write the two pending states, and a non-null value opens the matching dialog.
 * Confirming launches the API call in a coroutine, sets a status message and, on success, bumps
 * the counter so the list is read again from the server.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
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
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.ManagedInstallation
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasEmptyState
import com.qualevel.neural.ui.components.AtlasPage
import com.qualevel.neural.ui.components.AtlasSectionHeader
import com.qualevel.neural.ui.components.AtlasStateKind
import com.qualevel.neural.ui.components.AtlasStatePanel
import kotlinx.coroutines.launch

@Composable
fun AppInstallsScreen(atlasApi: AtlasApi) {
    // Starts as Loading and is then only replaced by the reducer's result from each load.
    var state by remember { mutableStateOf<ManagementUiState<List<ManagedInstallation>>>(ManagementUiState.Loading) }
    // Acts only as a trigger: any increment, such as 0 to 1, restarts the load effect, while the
    // number itself is never read.
    var refresh by remember { mutableIntStateOf(0) }
    // Kept as MutableState objects, not only as delegates, so they can be handed to each row,
    // which writes them. The delegates below read the same states. In the pair, true means lock
    // and false means unlock.
    val pendingState = remember { mutableStateOf<Pair<ManagedInstallation, Boolean>?>(null) }
    val pendingUpdateState = remember { mutableStateOf<ManagedInstallation?>(null) }
    var pending by pendingState
    var pendingUpdate by pendingUpdateState
    // A blank message hides the status card. The effect does not reset it, so the last result
    // stays visible across reloads.
    var actionMessage by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Setting Loading first means every reload, including a retry, swaps the list and status card
    // for the loading panel until the new result arrives.
    LaunchedEffect(refresh) {
        state = ManagementUiState.Loading
        state = ManagementStateReducer.from(atlasApi.installations())
    }

    // The dialog stays up while a pair is pending, and the Boolean picks the lock or unlock call
    // and wording.
    pending?.let { (installation, lock) ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        (if (lock) atlasApi.lock(installation.installId) else atlasApi.unlock(installation.installId))
                            .use(
                                onSuccess = {
                                    actionMessage = if (lock) "Lock requested." else "Unlock requested."
                                    refresh += 1
                                },
                                onFailure = { actionMessage = "The control could not be confirmed by Atlas." },
                            )
                        // Cleared only after the call returns, on success or failure, so the
                        // dialog stays open while the request is in flight unless the user
                        // dismisses it.
                        pending = null
                    }
                }) { Text(if (lock) "Lock" else "Unlock") }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Cancel") } },
            title = {
                Text(
                    if (lock) {
                        "Lock this installation?"
                    } else {
                        "Unlock this installation?"
                    },
                )
            },
            text = {
                Text(
                    (installation.userName + " · " + installation.deviceName + "\n\n") +
                        if (lock) {
                            "The app will stop ordinary capabilities after its next policy check."
                        } else {
                            "The app will resume only after it receives this authoritative unlock."
                        },
                )
            },
        )
    }

    // Same confirm-then-call pattern as the lock dialog, driven by the single pending
    // installation.
    pendingUpdate?.let { installation ->
        AlertDialog(
            onDismissRequest = { pendingUpdate = null },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // Only success triggers a reload, so a failed request leaves the shown
                        // list unchanged apart from the message.
                        atlasApi.requestUpdate(installation.installId).use(
                            onSuccess = {
                                actionMessage = "Update requested. The device will verify and prepare Atlas at its next check."
                                refresh += 1
                            },
                            onFailure = { actionMessage = "Atlas could not accept the update request." },
                        )
                        pendingUpdate = null
                    }
                }) { Text("Request update") }
            },
            dismissButton = { TextButton(onClick = { pendingUpdate = null }) { Text("Cancel") } },
            title = { Text("Install verified update?") },
            text = {
                Text(
                    (installation.userName + " · " + installation.deviceName + "\n\n") +
                        "Atlas will request the current verified public release on the next heartbeat. The person using the device must still approve Android's installer.",
                )
            },
        )
    }

    // Binding the state to a local val lets the branches smart-cast to Failed and Ready.
    when (val current = state) {
        ManagementUiState.Loading -> AtlasStatePanel(
            "Loading app installs",
            "Reading installation policy from Atlas.",
            AtlasStateKind.Loading,
        )
        is ManagementUiState.Failed -> AtlasStatePanel(
            "App installs unavailable",
            current.message,
            AtlasStateKind.Offline,
            onRetry = { refresh += 1 },
        )
        is ManagementUiState.Ready -> AtlasPage {
            // The header is always the first item, even when the list is empty.
            item {
                AtlasSectionHeader(
                    "Installed apps",
                    "Lock, unlock, and request updates from the server-confirmed installation state.",
                )
            }
            if (actionMessage.isNotBlank()) {
                item {
                    AtlasCard {
                        Text(actionMessage)
                    }
                }
            }
            // With an empty list this placeholder is the only row content, since the loop below
            // adds nothing.
            if (current.value.isEmpty()) {
                item {
                    AtlasEmptyState(
                        "No managed installations",
                        "A row appears only after the Atlas system app enrolls on a device. Atlas will not invent installed applications or synthetic control results.",
                    )
                }
            }
            // Each row is keyed by installId, so its identity follows the installation across
            // reloads rather than its position.
            current.value.forEach { installation ->
                item(key = installation.installId) {
                    // The row's buttons open the confirmation dialogs above through these states.
                    AppInstallsItem(installation, pendingUpdateState, pendingState)
                }
            }
        }
    }
}
