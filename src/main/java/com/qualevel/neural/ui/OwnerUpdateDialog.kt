/*
 * Prompts for an update that the owner requested and drives its installation. Three remembered
 * values hold the dialog's state: the requestId the user set aside, a busy flag and a progress
 * text. The dialog shows while policyState has a desired update whose requestId differs from the
 * set-aside one. Confirming reads the base URL and token from SettingsStore, runs
 * AtlasUpdater.installDesired in a coroutine tied to the composition, and streams its progress
 * messages into the dialog text. Success, an HTTP 409 failure or "Not now" each end the prompt by
 * recording that requestId.
 */
package com.qualevel.neural.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualevel.neural.data.InstallationPolicyState
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Offers the update that the installation's owner requested, as AtlasNeuralApp shows it after
 * sign-in.
 */
@Composable
internal fun OwnerUpdateDialog(
    settingsStore: SettingsStore,
    policyState: InstallationPolicyState,
) {
    // The context is kept so that AtlasUpdater can be constructed when the install starts.
    val context = LocalContext.current
    // The install coroutine runs in this scope, which is cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // Holds the requestId that was last set aside. remember has no key, so the value survives
    // recompositions and policy changes but is lost if this composable leaves the composition.
    val dismissedUpdateRequest = remember { mutableStateOf("") }
    // True from the start of an install until it succeeds or fails. While true, it disables both
    // buttons and blocks dismissal from outside the dialog.
    val updateBusy = remember { mutableStateOf(false) }
    // Holds the latest installer message or error, which is appended below the fixed text when it
    // is not blank.
    val updateProgress = remember { mutableStateOf("") }
    val desiredUpdate = policyState.desiredUpdate
    // When the requested update changes, progress and busy state from the previous request are
    // cleared so the new dialog starts idle.
    LaunchedEffect(desiredUpdate?.requestId) {
        updateProgress.value = ""
        updateBusy.value = false
    }
    // The dialog is keyed by requestId. Dismissing hides only that request, and a later request
    // with a different requestId shows the dialog again.
    if (desiredUpdate != null && desiredUpdate.requestId != dismissedUpdateRequest.value) {
        // Remembered per desiredUpdate so the dismiss lambda captures the current requestId and is
        // not rebuilt on every recomposition.
        val dismiss = remember(desiredUpdate) {
            {
                // Dismissal is ignored while an install is running, so tapping outside cannot hide
                // the dialog mid-install.
                if (!updateBusy.value) dismissedUpdateRequest.value = desiredUpdate.requestId
                // The trailing Unit makes the lambda's result Unit, as onDismissRequest expects,
                // because the if has no else.
                Unit
            }
        }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Update required") },
            text = {
                Text(
                    "Your Atlas owner requested version ${desiredUpdate.versionName}. " +
                        "Nothing will install until you approve Android's installer." +
                        if (updateProgress.value.isBlank()) "" else "\n\n${updateProgress.value}",
                )
            },
            confirmButton = {
                Button(
                    enabled = !updateBusy.value,
                    onClick = {
                        scope.launch {
                            // Busy is set inside the coroutine before the base URL and token are
                            // read, so the button is disabled for the whole install.
                            updateBusy.value = true
                            // Only the base URL from resolvedBaseUrl is used here; the second
                            // value is ignored.
                            val (baseUrl, _) = settingsStore.resolvedBaseUrl()
                            // runCatching also catches the error() call below, so a missing token
                            // reaches onFailure and its message becomes the progress text.
                            runCatching {
                                // A blank stored token counts as missing, and is shown as a failure.
                                val token = settingsStore.atlasTokenFlow.first().takeIf(String::isNotBlank)
                                    ?: error("The Atlas session is missing; sign in again before installing updates.")
                                // Each progress event from the updater replaces the progress text,
                                // so only the latest message shows.
                                com.qualevel.neural.updater.AtlasUpdater(context).installDesired(
                                    baseUrl = baseUrl,
                                    token = token,
                                    requestId = desiredUpdate.requestId,
                                ) { progress ->
                                    updateProgress.value = progress.message
                                }
                            }.onSuccess {
                                // Success records the requestId as dismissed, so the same request
                                // does not prompt again after the installer is approved.
                                updateProgress.value = "Installer approved by Android."
                                // Busy is cleared while the success text is still set, but
                                // recording the requestId in the next step hides the dialog.
                                updateBusy.value = false
                                dismissedUpdateRequest.value = desiredUpdate.requestId
                            }.onFailure { failure ->
                                if (
                                    failure is com.qualevel.neural.updater.UpdateException &&
                                    failure.code == "HTTP 409"
                                ) {
                                    // A 409 from the updater closes this request without showing
                                    // an error; any other failure keeps the dialog open with a
                                    // message.
                                    dismissedUpdateRequest.value = desiredUpdate.requestId
                                    updateBusy.value = false
                                } else {
                                    // The message falls back from the throwable's message to a
                                    // fixed text, so the dialog never shows an empty error.
                                    updateProgress.value =
                                        failure.message
                                            ?: "Update failed."
                                    // Clearing busy re-enables both buttons, so the user can retry
                                    // or choose "Not now".
                                    updateBusy.value = false
                                }
                            }
                        }
                    },
                ) {
                    // While busy, a small spinner replaces the button label and the button is
                    // disabled, so only one install runs per dialog.
                    if (updateBusy.value) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Review and install")
                }
            },
            dismissButton = {
                val dismissNow = remember(desiredUpdate) {
                    { dismissedUpdateRequest.value = desiredUpdate.requestId }
                }
                TextButton(onClick = dismissNow, enabled = !updateBusy.value) {
                    Text("Not now")
                }
            },
        )
    }
}
