/*
 * Loads the automation status, device list and observed device states from AtlasApi, then shows a
 * loading panel, a failure panel with retry, or a list of device cards. Each card builds one
 * control per capability and passes the chosen value to a handler that is given onProposed, which
 * stores the proposal as pending and so opens a confirmation dialog. Confirm and Cancel send the
 * proposal's approvalId back to the API, and a successful confirm bumps the refresh counter, which
 * re-runs the load. AutomationScreen owns the refresh counter, the pending proposal and the
 * message text, and the cards change them only through callbacks.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AutomationCapability
import com.qualevel.neural.data.AutomationDevice
import com.qualevel.neural.data.AutomationProposal
import com.qualevel.neural.data.AutomationState
import com.qualevel.neural.data.AutomationValueType
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.ui.components.AtlasStatePanel
import com.qualevel.neural.ui.components.AtlasStateKind
import kotlinx.coroutines.launch
import kotlin.text.toDoubleOrNull

@Composable
fun AutomationScreen(atlasApi: AtlasApi) {
    // The screen starts in Loading, and every load sets it back to Loading before any request
    // runs.
    var state by remember { mutableStateOf<AutomationScreenState>(AutomationScreenState.Loading) }
    // Only changes to this counter matter: each increment restarts the LaunchedEffect below, which
    // cancels a load still running and starts a new one.
    var refresh by remember { mutableIntStateOf(0) }
    var pending by remember { mutableStateOf<AutomationProposal?>(null) }
    // A blank message is not drawn, so clearing it hides the line in the list header.
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    LaunchedEffect(refresh) {
        state = AutomationScreenState.Loading
        // A status error ends the load at once, so the device and state requests are made only
        // after status succeeds.
        when (val status = atlasApi.automationStatus()) {
            is TypedApiResult.Error -> state = AutomationScreenState.Failed(status.safeAutomationError())
            is TypedApiResult.Success -> {
                // Both lists are fetched before either error is reported.
                val devices = atlasApi.automationDevices()
                val observed = atlasApi.automationStates()
                // When both lists fail, only the device error is shown, because it is checked
                // first. The casts below hold because the branches above have already ruled out
                // Error.
                state = when {
                    devices is TypedApiResult.Error -> AutomationScreenState.Failed(devices.safeAutomationError())
                    observed is TypedApiResult.Error ->
                        AutomationScreenState.Failed(observed.safeAutomationError())
                    else -> AutomationScreenState.Ready(
                        status = status.value,
                        devices = (devices as TypedApiResult.Success<List<AutomationDevice>>).value,
                        statesByEntityId = (observed as TypedApiResult.Success<List<AutomationState>>).value
                            .associateBy { it.entityId },
                    )
                }
            }
        }
    }

    // The dialog stays up while pending is non-null. onDismissRequest is empty, so tapping outside
    // or pressing back does not close it, and only a successful confirm or cancel clears it.
    pending?.let { proposal ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(if (proposal.sensitive) "Confirm sensitive device action" else "Confirm action") },
            text = {
                Text(buildString {
                    // For example, entityName "Lamp", action "set_level" and value 40 give "Lamp:
                    // set_level = 40". A null value leaves out the " = " part.
                    append(proposal.entityName).append(": ").append(proposal.action)
                    proposal.value?.let { append(" = ").append(it) }
                    if (proposal.sensitive) {
                        append("\n\nThis device class permanently requires confirmation for every action.")
                    }
                })
            },
            confirmButton = {
                Button(onClick = {
                    scope.launch {
                        // On error the dialog stays open and the raw server message is stored.
                        // safeAutomationError is not applied here.
                        when (val result = atlasApi.confirmAutomationProposal(proposal.approvalId)) {
                            is TypedApiResult.Success -> {
                                // For example, status "done" and summary "Lamp on" give "[done]
                                // Lamp on".
                                message = "[${result.value.status}] ${result.value.summary}"
                                pending = null
                                // Only a confirmed action triggers a reload. A cancel leaves the
                                // loaded data as it is.
                                refresh++
                            }
                            is TypedApiResult.Error -> message = result.message
                        }
                    }
                }) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch {
                        when (val result = atlasApi.cancelAutomationProposal(proposal.approvalId)) {
                            is TypedApiResult.Success -> {
                                message = "Proposal cancelled."
                                pending = null
                            }
                            is TypedApiResult.Error -> message = result.message
                        }
                    }
                }) { Text("Cancel") }
            },
        )
    }

    // The when uses a local copy of state, so the smart casts to Failed and Ready hold within each
    // branch.
    when (val current = state) {
        AutomationScreenState.Loading -> AtlasStatePanel(
            title = "Loading automation",
            message = "Checking devices, permissions, and local state.",
            kind = AtlasStateKind.Loading,
        )
        is AutomationScreenState.Failed -> AtlasStatePanel(
            title = "Automation unavailable",
            message = current.message + "\n\nA recognized speaker with device permission is required.",
            kind = AtlasStateKind.Offline,
            onRetry = { refresh++ },
        )
        is AutomationScreenState.Ready -> LazyColumn(
            modifier = Modifier.fillMaxSize().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text("Automation", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(
                    "Status-first device list. ${if (current.status.localOnly) "Local-only." else "Cloud routing allowed."}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Shows at most the first 12 characters of the manifest id. A shorter id is shown
                // whole.
                Text(
                    "Frozen manifest ${current.status.manifestId.take(12)} (${current.status.manifestStatus}). Execution uses exact matching.",
                    style = MaterialTheme.typography.bodySmall,
                )
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.primary)
                TextButton(onClick = { refresh++ }) { Text("Refresh") }
            }
            // Device ids are used as list keys, so they must be unique: Compose rejects duplicate
            // keys in a LazyColumn.
            items(current.devices, key = { it.id }) { device ->
                AutomationDeviceCard(
                    device = device,
                    state = current.statesByEntityId[device.id],
                    actionsEnabled = current.status.actionsAllowed,
                    onProposed = { pending = it },
                    onError = { message = it },
                    atlasApi = atlasApi,
                )
            }
            // The header item is still shown above this hint, so Refresh stays reachable.
            if (current.devices.isEmpty()) {
                item {
                    Text(
                        "No manifest devices are available. If the manifest is not frozen, synchronize state first and approve entities through REST.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun AutomationDeviceCard(
    device: AutomationDevice,
    state: AutomationState?,
    actionsEnabled: Boolean,
    onProposed: (AutomationProposal) -> Unit,
    onError: (String) -> Unit,
    atlasApi: AtlasApi,
) {
    // This scope belongs to the card, so any coroutines started through it are cancelled when the
    // card leaves composition, for example when it is scrolled out of the lazy list.
    val scope = rememberCoroutineScope()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(device.name, fontWeight = FontWeight.SemiBold)
                Text(device.deviceClass, style = MaterialTheme.typography.labelSmall)
            }
            // For values {power: on, level: 40} this shows "power: on · level: 40". A missing
            // state shows the fallback text, but a present state with an empty map shows an empty
            // line.
            Text(
                state?.values?.entries?.joinToString(" · ") { "${it.key}: ${it.value}" } ?: "No local state available",
                style = MaterialTheme.typography.bodySmall,
            )
            // Either a screen-wide block from the status or a read-only device hides every
            // capability control for this card.
            if (!actionsEnabled || device.readOnly) {
                Text("Actions disabled (read-only).", style = MaterialTheme.typography.labelMedium)
            } else {
                // Each capability gets its own handler, built with this device and capability.
                device.capabilities.forEach { capability ->
                    CapabilityControl(capability, ProposeAutomationHandler(scope, atlasApi, device, capability, onProposed, onError))
                }
            }
        }
    }
}

@Composable
private fun CapabilityControl(
    capability: AutomationCapability,
    onPropose: (Any?) -> Unit,
) {
    // The text input is keyed on the action, so a capability with a different action starts over
    // from its default value.
    var input by remember(capability.action) {
        mutableStateOf(
            when (capability.valueType) {
                // The number field starts from minimum, for example 10.0 gives "10.0". Without a
                // minimum it starts at "0.0". An enum field starts with its first choice, or ""
                // when there are no choices.
                AutomationValueType.NUMBER -> (capability.minimum ?: 0.0).toString()
                AutomationValueType.ENUM -> capability.choices.firstOrNull().orEmpty()
                else -> ""
            },
        )
    }
    when (capability.valueType) {
        AutomationValueType.NUMBER, AutomationValueType.STRING -> Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = {
                    input = capability.maxLength?.let { maxLength -> it.take(maxLength.toInt()) } ?: it
                },
                modifier = Modifier.weight(1f),
                label = { Text(capability.action) },
                singleLine = true,
            )
            Button(onClick = {
                val value = if (capability.valueType == AutomationValueType.NUMBER) input.toDoubleOrNull() else input
                if (value != null) onPropose(value)
            }) {
                Text("Propose")
            }
        }
        // Each choice is proposed as soon as its button is tapped, so the input state is not read
        // here.
        AutomationValueType.ENUM -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            capability.choices.forEach { choice ->
                TextButton(onClick = { onPropose(choice) }, modifier = Modifier.fillMaxWidth()) {
                    Text("${capability.action}: $choice")
                }
            }
        }
        // Actions with no value propose null, which the dialog text shows without a " = " part.
        AutomationValueType.NONE -> {
            Button(onClick = { onPropose(null) }) { Text(capability.action) }
        }
        // On and off are proposed as true and false directly, with no text input.
        AutomationValueType.BOOLEAN -> {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { onPropose(true) }) { Text("${capability.action}: on") }
                Button(onClick = { onPropose(false) }) { Text("${capability.action}: off") }
            }
        }
    }
}

/**
 * Codes 401 and 403 get fixed explanations. Any other code shows the server message unchanged, and
 * the Failed panel adds its own hint about speaker permission.
 */
internal fun TypedApiResult.Error.safeAutomationError(): String = when (code) {
    401 -> "A fresh recognized speaker session is required."
    403 -> "This person does not have home device permission."
    else -> message
}
