/*
 * Renders the signed-out account flow by switching on AccountState: a spinner, a check-your-email
 * page, or the sign-in/register form, and nothing once signed in. The form keeps its own Compose
 * state (mode flags, fields, busy flag, status text). It passes the entered values to
 * AuthRepository inside coroutines and writes each outcome into one shared message line.
 * ServerConnectionPanel sits under the form. It reads host, port and scheme from SettingsStore as
 * flows, can overwrite them with presets, and reports its probes through a callback into that same
 * message line.
 */
package com.qualevel.neural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.data.TypedApiResult

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Each of the four AccountState cases shown gets its own branch. The SignedIn branch yields Unit,
 * so this composable draws nothing for a signed-in user.
 */
@Composable
fun AccountScreen(
    state: AccountState,
    authRepository: AuthRepository,
    settingsStore: SettingsStore,
    atlasApi: AtlasApi,
) {
    when (state) {
        // Restoring is compared by equality, not by type, and shows only a centered spinner.
        AccountState.Restoring -> {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        is AccountState.AwaitingConfirmation -> {
            // The back action only calls authRepository.showSignIn with a prompt. This composable
            // changes what it shows only when a different state is passed in.
            ConfirmationScreen(
                email = state.email,
                onBack = { authRepository.showSignIn("Email confirmed? Sign in below.") },
            )
        }

        is AccountState.SignedOut -> {
            // state.message seeds the form's message. The form keys that state on this value, so a
            // new message from the state replaces local text, while the same message leaves local
            // text alone.
            SignInOrRegisterScreen(
                initialMessage = state.message,
                authRepository = authRepository,
                settingsStore = settingsStore,
                atlasApi = atlasApi,
            )
        }

        is AccountState.SignedIn -> Unit
    }
}

@Composable
private fun ConfirmationScreen(
    email: String,
    onBack: () -> Unit,
) {
    // A static page: the email is put into the text, and the only interaction is the full-width
    // back button.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Check your email", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Text(
            "Atlas AI sent a confirmation link to $email. " +
                "It is delivered through Supabase, so the sender may say Supabase — " +
                "that email is still for your Atlas AI account. " +
                "Open the link, then return here and sign in.",
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
            Text("Back to sign in")
        }
    }
}

@Composable
private fun ServerConnectionPanel(
    settingsStore: SettingsStore,
    atlasApi: AtlasApi,
    authRepository: AuthRepository,
    onStatus: (String) -> Unit,
) {
    // collectAsState needs a value before each flow first emits. These initial values show only
    // until then and are never written to settings.
    val host by settingsStore.hostFlow.collectAsState(initial = "atlas-server.example")
    val port by settingsStore.portFlow.collectAsState(initial = 443)
    val https by settingsStore.httpsFlow.collectAsState(initial = true)
    val scope = rememberCoroutineScope()
    // Only the server probe sets testing, but every button in this panel is disabled while it is
    // true. So no preset can be saved mid-probe.
    var testing by remember { mutableStateOf(false) }
    // Keyed on all three settings, so the URL string is rebuilt only when one of them changes. For
    // example, a preset that saves a new host and https value recomputes it once the flows
    // re-emit.
    val serverUrl = remember(host, port, https) {
        SettingsStore.buildBaseUrl(host, port, https)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Atlas server", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(4.dp))
        Text(
            serverUrl,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                testing = true
                scope.launch {
                    // serverUrl is captured when the click runs, so the status names the URL that
                    // was actually probed. testing is cleared only after the when has posted a
                    // message.
                    when (val result = atlasApi.checkServerLive()) {
                        is ApiResult.Success -> onStatus("Connected to $serverUrl")
                        is ApiResult.Error -> onStatus("Cannot reach $serverUrl — ${result.message}")
                    }
                    testing = false
                }
            },
            enabled = !testing,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (testing) "Testing…" else "Test Atlas server")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    // save writes host, port and scheme together. The flows above re-emit and the
                    // displayed URL updates with no further code here.
                    settingsStore.save(SettingsStore.DEFAULT_HOST, SettingsStore.DEFAULT_PORT, https = true)
                    onStatus("Switched to Tailscale Funnel — retry sign in when your device is on the same tailnet.")
                }
            },
            enabled = !testing,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (testing) "Switching…" else "Use Tailscale (outside network)")
        }
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Same port as the other preset; only the host and https = false differ, so
                    // this preset builds a plain-HTTP URL.
                    settingsStore.save(SettingsStore.DEFAULT_LAN_HOST, SettingsStore.DEFAULT_PORT, https = false)
                    onStatus("Using home Wi‑Fi LAN format — only works when your phone is on that network. Tap Test server.")
                }
            },
            enabled = !testing,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Use home Wi‑Fi (same network as host)")
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "Same Atlas server as Neural UI and Antigravity on the host — " +
                "builds ship through Omni/Neural; this app talks to that backend " +
                "over Tailscale Funnel or home LAN.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedButton(
            onClick = {
                scope.launch {
                    // There are two layers of outcome. An Error carries its own message, shown
                    // as-is. A Success carries a Boolean, where false means the server answered
                    // but auth is not ready, and gets a wait-and-retry hint.
                    when (val result = authRepository.checkConnection()) {
                        is TypedApiResult.Success -> {
                            if (result.value) {
                                onStatus("Account server OK — create account or sign in below.")
                            } else {
                                onStatus("Atlas server auth not ready — wait and test again.")
                            }
                        }
                        is TypedApiResult.Error -> onStatus(result.message)
                    }
                }
            },
            enabled = !testing,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Test account server (Supabase)")
        }
    }
}

@Composable
private fun SignInOrRegisterScreen(
    initialMessage: String,
    authRepository: AuthRepository,
    settingsStore: SettingsStore,
    atlasApi: AtlasApi,
) {
    // This scope is tied to the form's composition. Coroutines launched from its buttons are
    // cancelled if the form leaves composition, for example when the state stops being SignedOut.
    val scope = rememberCoroutineScope()
    var register by remember { mutableStateOf(false) }
    // Only the forgot link sets forgotPassword, and that link shows only while register is false.
    // So the two flags are never both true, and every when below still checks forgotPassword
    // first.
    var forgotPassword by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var rememberLogin by remember { mutableStateOf(true) }
    var working by remember { mutableStateOf(false) }
    // Keyed on initialMessage, so a new incoming message resets this state. Local writes from
    // results or panel status persist until that happens.
    var message by remember(initialMessage) { mutableStateOf(initialMessage) }

    // Maps an outcome onto the message line. The default success text is empty, so a successful
    // call with no text blanks the message and hides the line below.
    fun showResult(
        result: ApiResult,
        success: String = "",
    ) {
        message = when (result) {
            is ApiResult.Success -> success
            is ApiResult.Error -> result.message
        }
    }

    // Prefill the form with any saved login
    LaunchedEffect(Unit) {
        // The key is Unit, so these reads run once when the form enters composition. They suspend,
        // so the fields can show empty at first, and anything typed before the reads return is
        // overwritten.
        email = settingsStore.savedLoginEmail()
        password = settingsStore.savedLoginPassword()
        rememberLogin = settingsStore.rememberLoginFlow.first()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("ATLAS", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text(
            when {
                forgotPassword -> "Reset your password"
                register -> "Create one account for all Atlas apps"
                else -> "Sign in to your account"
            },
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(24.dp))

        // The display name shows only in register mode. Its value survives mode switches, and only
        // the register call sends it.
        if (register) {
            OutlinedTextField(
                value = displayName,
                onValueChange = { displayName = it },
                label = { Text("Display name (optional)") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(12.dp))
        }

        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )
        // The notice shows in register and reset modes, the two actions that trigger an email.
        if (register || forgotPassword) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Atlas AI will send a verification email through Supabase. " +
                    "The message may show Supabase as the sender — that is normal and is for your Atlas AI account.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Reset mode hides the password field and the checkbox. Their values stay in state and
        // come back when the user leaves reset mode.
        if (!forgotPassword) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
            )
            Spacer(Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Checkbox(
                    checked = rememberLogin,
                    onCheckedChange = { rememberLogin = it },
                )
                Text(
                    "Remember me on this phone",
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // A blank message hides both the text and its spacer. Clearing message to "" therefore
        // collapses this space.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(20.dp))
        // Clearing message first drops stale text before the new outcome arrives. Setting working
        // disables the button until the call ends, so only one request from this button runs at a
        // time.
        Button(
            onClick = {
                working = true
                message = ""
                scope.launch {
                    // The mode is read when the coroutine starts, so the request matches the label
                    // shown when the user tapped.
                    when {
                        forgotPassword -> {
                            showResult(
                                authRepository.forgotPassword(email),
                                success = "Password reset email sent — check your inbox.",
                            )
                        }
                        register -> {
                            showResult(
                                authRepository.register(email, password, displayName),
                                success = "Registered. Check your email (see Test account server if it times out).",
                            )
                        }
                        else -> {
                            // rememberLogin is passed along, so the repository decides whether to
                            // keep the credentials. With no success text, a successful login
                            // leaves the message blank.
                            showResult(authRepository.login(email, password, rememberLogin))
                        }
                    }
                    // Reached after the chosen call returns. It re-enables the button and swaps
                    // "Please wait…" back to the mode label.
                    working = false
                }
            },
            enabled = !working,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when {
                    working -> "Please wait…"
                    forgotPassword -> "Send reset email"
                    register -> "Register"
                    else -> "Sign in"
                },
            )
        }

        // Shown only in plain sign-in mode, which keeps forgotPassword and register from both
        // being set.
        if (!register && !forgotPassword) {
            TextButton(
                onClick = {
                    forgotPassword = true
                    message = ""
                },
                modifier = Modifier.align(Alignment.End),
            ) {
                Text("Forgot password?")
            }
        }

        Spacer(Modifier.height(8.dp))
        // In reset mode this button returns to sign in. Otherwise it flips between sign in and
        // register. Both branches clear message so text from the old mode does not linger.
        OutlinedButton(
            onClick = {
                when {
                    forgotPassword -> {
                        forgotPassword = false
                        message = ""
                    }
                    else -> {
                        register = !register
                        message = ""
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                when {
                    forgotPassword -> "Back to sign in"
                    register -> "I already have an account"
                    else -> "Create account"
                },
            )
        }

        Spacer(Modifier.height(20.dp))
        // Panel status writes into the form's message. So a probe result replaces any sign-in
        // error, and the next submit clears the probe result.
        ServerConnectionPanel(
            settingsStore = settingsStore,
            atlasApi = atlasApi,
            authRepository = authRepository,
            onStatus = { message = it },
        )
    }
}
