/*
 * Renders the settings screen for a signed-in account and sends each button's work to a suspend
 * helper run in a screen-scoped coroutine. Screen values live in remembered MutableState holders,
 * and the helpers receive those holders or a setter lambda. Through them they write status text,
 * busy flags and update info back, which recomposes the layout. On first composition the stored
 * host, port, HTTPS and Hey Atlas values are streamed in from SettingsStore, and each new emission
 * overwrites the local value. The Eyes button label follows the shared EyesController flow.
 */
package com.qualevel.neural.ui.screens

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.qualevel.neural.R
import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.update.UpdateInfo
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    settingsStore: SettingsStore,
    atlasApi: AtlasApi? = null,
    authRepository: AuthRepository,
    account: AccountState.SignedIn
) {
    val context = LocalContext.current
    // Coroutines started from this scope are cancelled when the screen leaves composition, so a
    // save, test or update download still running at that point stops with it.
    val scope = rememberCoroutineScope()
    // collectAsState without an initial value only works on a StateFlow, so the label reads the
    // controller's current value at once and recomposes whenever it changes.
    val eyesOpen by EyesController.eyesOpen.collectAsState()

    // The helpers below take the state holders themselves; the screen reads them as plain values.
    val hostState = remember { mutableStateOf("") }
    // Port is kept as text so the field can be empty while the user edits it.
    val portState = remember { mutableStateOf("") }
    val statusState = remember { mutableStateOf<String?>(null) }
    val testingState = remember { mutableStateOf(false) }
    // Both update buttons share this busy flag, so while either one runs, both are disabled.
    val checkingUpdateState = remember { mutableStateOf(false) }
    val pendingUpdateState = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateProgressState = remember { mutableStateOf<String?>(null) }
    val downloadPctState = remember { mutableStateOf<Int?>(null) }
    var host by hostState
    var port by portState
    var https by remember { mutableStateOf(false) }
    var statusMessage by statusState
    val testing by testingState
    val checkingUpdate by checkingUpdateState
    val pendingUpdate by pendingUpdateState
    val updateProgress by updateProgressState
    var heyListen by remember { mutableStateOf(false) }

    // Keyed on Unit, so the block starts once per entry into composition. Each collect suspends
    // for as long as its flow keeps emitting, so the first three run as child coroutines. Without
    // that, the first collect would hold back the loads after it. The last collect runs in the
    // effect itself.
    LaunchedEffect(Unit) {
        launch { loadHost(settingsStore) { host = it } }
        launch { loadPort(settingsStore) { port = it } }
        launch { loadHttps(settingsStore) { https = it } }
        // heyListen is written only here, so the switch's position always reflects the stored
        // value and not the last tap.
        settingsStore.heyAtlasListenFlow.collect { enabled -> heyListen = enabled }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp)
    ) {
        Text("Account", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(account.email)
        // Only the first character is upper-cased, so a role of "admin" shows as "Admin". An empty
        // role gives an empty label.
        val roleLabel = account.role.replaceFirstChar { it.uppercase(Locale.ROOT) }
        Text("Access: $roleLabel", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(10.dp))
        // No status callback is passed, so nothing is written to statusMessage from here.
        OutlinedButton(onClick = { scope.launch { signOut(authRepository) } }, modifier = Modifier.fillMaxWidth()) {
            Text("Sign out")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { scope.launch { refreshAccount(authRepository, account) { statusMessage = it } } },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Refresh permissions after approval")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = { scope.launch { sendPasswordReset(authRepository, account, statusState) } },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Send password reset")
        }
        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text(stringResource(R.string.settings_server_title), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Host") },
            singleLine = true
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = port,
            onValueChange = { port = it.filter { ch -> ch.isDigit() } },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Port") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(stringResource(R.string.settings_https))
            // With a null change handler the switch only shows the https value loaded from the
            // store, and tapping it changes nothing on this screen.
            Switch(checked = https, onCheckedChange = null)
        }
        Text(
            text = "HTTPS is required to protect your Atlas account and session.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(20.dp))
        Button(
            onClick = {
                scope.launch {
                    // Host, port and status are passed as holders, so the helper reads the current
                    // field text and writes its result message back.
                    saveSettings(settingsStore, atlasApi, portState, hostState, statusState)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(stringResource(R.string.settings_save)) }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The test sets testing itself and clears it when it ends, so the button stays
                    // disabled until it reports back.
                    runConnectionTest(settingsStore, atlasApi, testingState, statusState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !testing
        ) {
            // The label and the enabled flag both read testing, so the text and the disabled state
            // switch together.
            Text(if (testing) "Testing…" else stringResource(R.string.settings_test_connection))
        }
        if (statusMessage != null) {
            Spacer(Modifier.height(10.dp))
            // The !! is needed because statusMessage is a delegated property, which Kotlin cannot
            // smart-cast after the null check.
            Text(statusMessage!!, style = MaterialTheme.typography.bodySmall)
        }

        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text("Updates", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "Pulls the new APK from your Atlas server (no Google Play). Best on home Wi‑Fi (LAN) — remote Funnel often drops the ~18MB download. If Android asks, allow Install unknown apps for Atlas Neural. If Play Protect warns, choose Install anyway.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        Button(
            onClick = {
                scope.launch {
                    // This one also downloads, so it receives the progress text and percent. The version-only
                    // button below passes just the busy flag, status and pending update.
                    updateFromAtlas(context, settingsStore, checkingUpdateState, updateProgressState, downloadPctState, statusState, pendingUpdateState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checkingUpdate
        ) {
            Text(
                when {
                    // The busy label wins over any progress text, so progress appears on the
                    // button only once checkingUpdate is false.
                    checkingUpdate -> "Updating…"
                    updateProgress != null -> updateProgress!!
                    else -> "⬇ Update now from Atlas server"
                }
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Shares checkingUpdateState with the download button, which keeps the two
                    // from running at the same time.
                    checkForUpdate(context, settingsStore, checkingUpdateState, statusState, pendingUpdateState)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checkingUpdate
        ) { Text("Check version only") }
        if (pendingUpdate != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                "Pending: v${pendingUpdate!!.versionName} (${pendingUpdate!!.channel})\n${pendingUpdate!!.notes}",
                style = MaterialTheme.typography.bodySmall
            )
        }

        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))
        Text("Phone control (Eyes)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Text(
            "Enable Atlas Accessibility so Atlas can open apps, Maps, and tap when eyes are open. By default Atlas uses tap-to-talk (saves battery). Optional Hey Atlas listen uses more power.",
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(10.dp))
        OutlinedButton(
            onClick = {
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
                    // The new-task flag lets startActivity work even when the composition's
                    // context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Open Accessibility settings") }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the text column take the remaining width and wrap, so the switch
            // stays at the row's end.
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text("Listen for Hey Atlas", fontWeight = FontWeight.SemiBold)
                Text(
                    "OFF by default. When ON, Atlas listens in the background (battery drain). Stops automatically when you leave the app or turn the screen off.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Switch(
                checked = heyListen,
                onCheckedChange = { enabled ->
                    scope.launch {
                        // The helper gets the chosen value, the context and the status holder. The
                        // switch moves only when heyAtlasListenFlow emits the new setting.
                        applyHeyAtlasListen(settingsStore, enabled, context, statusState)
                    }
                }
            )
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                val api = atlasApi
                if (api == null) {
                    statusMessage = "Atlas API not ready"
                    return@OutlinedButton
                }
                scope.launch {
                    // The label is not toggled here; it changes only when EyesController.eyesOpen
                    // emits.
                    toggleEyes(context, api, statusState)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text(if (eyesOpen) "Close eyes" else "Open eyes") }
    }
}

/**
 * Forwards every stored host value to onValue and returns only if the flow completes. Cancelling
 * the caller's coroutine ends the collection.
 */
private suspend fun loadHost(store: SettingsStore, onValue: (String) -> Unit) {
    store.serverHostFlow.collect { onValue(it) }
}

/**
 * Works like loadHost, for the stored port text.
 */
private suspend fun loadPort(store: SettingsStore, onValue: (String) -> Unit) {
    store.serverPortFlow.collect { onValue(it) }
}

/**
 * Works like loadHost, for the stored HTTPS flag that drives the read-only switch.
 */
private suspend fun loadHttps(store: SettingsStore, onValue: (Boolean) -> Unit) {
    store.useHttpsFlow.collect { onValue(it) }
}
