/*
 * Renders the home screen: a full-screen web page that draws the brain, a transparent tap layer
 * above it that starts a voice session, and a small dock showing status, build progress, a preview
 * invite and the eyes and listening toggles. HomeScreen keeps all session values as remembered
 * MutableState holders and passes the holders themselves to startSession, stopSession and the
 * toggle helpers, so their writes appear on screen. Spoken answers come from askAndSpeak, with
 * speak used for single lines and fallbacks. Both drive the page through guarded JavaScript calls
 * on the WebView held in webViewRef. BrainWebView creates that WebView, copies session cookies
 * into it and grants camera or microphone requests only to the page's own origin, after Android
 * has granted them.
 */
package com.qualevel.neural.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.qualevel.neural.BrainLifecycle
import com.qualevel.neural.build.BuildProgressStore
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.ChatJson
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.phone.PhoneCommander
import com.qualevel.neural.preview.PreviewItem
import com.qualevel.neural.preview.PreviewKind
import com.qualevel.neural.preview.PreviewStore
import com.qualevel.neural.ui.components.LiveBuildProgressCard
import com.qualevel.neural.ui.components.PreviewInviteChip
import com.qualevel.neural.ui.screens.applyHeyAtlasListen
import com.qualevel.neural.ui.theme.atlasCyan
import com.qualevel.neural.ui.theme.atlasGlass
import com.qualevel.neural.ui.theme.atlasGreen
import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim
import com.qualevel.neural.update.UpdateCheckResult
import com.qualevel.neural.update.UpdateChecker
import com.qualevel.neural.update.UpdateInfo
import com.qualevel.neural.voice.IntroducePhase
import com.qualevel.neural.voice.SpeechPrep
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import kotlin.text.substringBefore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "VoiceScreen"

/**
 * Turns a chat response into updates on the shared stores. A non-blank build job id starts build
 * tracking, with the kind defaulting to "android". A website preview that has HTML or a URL is
 * then published and the function returns early. Only when there is no such preview is the first
 * source, if any, published as a URL preview, so a response with sources [A, B] and no website
 * preview publishes A alone. Both publish calls ask for the invite chip.
 */
private fun publishVoicePreview(root: JSONObject) {
    val parsed = ChatJson.response(root)
    if (parsed.buildJobId.isNotBlank()) {
        BuildProgressStore.start(parsed.buildJobId, parsed.buildKind.ifBlank { "android" })
    }
    val site = parsed.websitePreview
    // A site with a blank title still counts here. When both html and url are set, html decides
    // the kind (Html), and the url is still carried in the item.
    if (site != null && (site.html.isNotBlank() || site.url.isNotBlank())) {
        PreviewStore.publish(
            PreviewItem(
                title = site.title.ifBlank { "Website preview" },
                kind = if (site.html.isNotBlank()) PreviewKind.Html else PreviewKind.Url,
                html = site.html,
                url = site.url,
            ),
            showInvite = true,
        )
        return
    }
    parsed.sources.firstOrNull()?.let { source ->
        PreviewStore.publish(
            PreviewItem(
                title = source.title.ifBlank { "Web result" },
                kind = PreviewKind.Url,
                url = source.url,
            ),
            showInvite = true,
        )
    }
}

/**
 * Keeps every session value in remembered state, so it survives recomposition but not the screen
 * leaving composition; the DisposableEffect further down ends the session at that point.
 * onOpenMenu and onOpenPreview are only passed on to the menu button and the preview chip.
 */
@Composable
fun HomeScreen(
    atlasApi: AtlasApi,
    settingsStore: SettingsStore,
    onOpenMenu: () -> Unit = {},
    onOpenPreview: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope: CoroutineScope = rememberCoroutineScope()

    // Stays null until the first LaunchedEffect reads the stored base URL; the brain WebView is
    // composed only once it is non-null.
    val baseUrl = remember { mutableStateOf<String?>(null) }
    // Set only by onPageFinished and never reset here, so the spinner shows just until the first
    // page load completes.
    val brainLoaded = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val statusLine = remember { mutableStateOf("Tap the brain to wake Atlas") }
    val sessionActive = remember { mutableStateOf(false) }
    val profileId = remember { mutableStateOf("") }
    val profileName = remember { mutableStateOf("") }
    // Holds the running session coroutine so stopSession can cancel it and clear the slot.
    val sessionJob = remember { mutableStateOf<Job?>(null) }
    // The intro and speaker values below are all reset together by stopSession.
    val introPhase = remember { mutableStateOf(IntroducePhase.NONE) }
    val introRelation = remember { mutableStateOf<String?>(null) }
    val introGuestName = remember { mutableStateOf<String?>(null) }
    val flippieProfileId = remember { mutableStateOf("") }
    val speakerSession = remember { mutableStateOf("") }
    val recognizedPersonId = remember { mutableStateOf("") }
    val introOwnerSession = remember { mutableStateOf("") }
    val dockExpanded = remember { mutableStateOf(false) }

    val voiceRecorder = remember { VoiceRecorder(context) }
    val voicePlayer = remember { VoicePlayer() }
    // Built once with the context and API present at first composition; the same instance serves
    // the session, the eyes toggle and stopSession.
    val phoneCommander = remember { PhoneCommander(context, atlasApi) }
    // Kept as State so long-running work reads the current value, not a snapshot.
    val eyesOpenState = EyesController.eyesOpen.collectAsState()
    val eyesOpen by eyesOpenState
    val bgListeningState = EyesController.listening.collectAsState()
    val bgListening by bgListeningState
    val eyesStatus by EyesController.status.collectAsState()
    // Update dialog state: a non-null updateInfo shows the dialog, updateBusy locks it during a
    // download, and updateDownloadPct holds the last percentage reported by the download callback.
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateBusy = remember { mutableStateOf(false) }
    val updateDownloadPct = remember { mutableStateOf(0) }

    // A local function, so the permission callback and the tap handler start sessions with the
    // same remembered holders. It passes eyesOpenState rather than its current Boolean.
    fun tryStartSession() = startSession(
        context = context,
        api = atlasApi,
        scope = scope,
        sessionActive = sessionActive,
        commander = phoneCommander,
        recorder = voiceRecorder,
        player = voicePlayer,
        sessionJob = sessionJob,
        introPhase = introPhase,
        introRelation = introRelation,
        introGuestName = introGuestName,
        speakerSession = speakerSession,
        recognizedPersonId = recognizedPersonId,
        introOwnerSession = introOwnerSession,
        webView = webViewRef,
        statusLine = statusLine,
        settingsStore = settingsStore,
        profileName = profileName,
        profileId = profileId,
        flippieProfileId = flippieProfileId,
        eyesOpen = eyesOpenState,
    )

    // Used only when RECORD_AUDIO is missing at tap time. A grant starts the session at once; a
    // denial only changes the status line.
    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) tryStartSession() else statusLine.value = "Microphone permission denied"
    }

    // Launched by toggleEyes after the screen eyes have opened. A grant then opens the webcam eyes
    // in the page; a denial leaves the screen eyes as they are and explains this in the status
    // line.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            openWebEyes(webViewRef)
            statusLine.value = "Webcam eyes opening…"
        } else {
            statusLine.value =
                "Camera permission denied — screen eyes still work via Accessibility"
        }
    }

    // Runs once each time the screen enters composition. baseUrl is written before the suspending
    // flow reads, so the brain page can be composed while those reads run. A persisted build is
    // resumed only when nothing is tracked yet, so a build already tracked in this process is not
    // replaced. Login is ensured last.
    LaunchedEffect(Unit) {
        baseUrl.value = settingsStore.currentBaseUrl()
        profileId.value = settingsStore.profileIdFlow.first()
        profileName.value = settingsStore.profileNameFlow.first()
        settingsStore.loadActiveBuild()?.let { (jobId, kind) ->
            if (BuildProgressStore.active.value == null) {
                BuildProgressStore.start(jobId, kind)
            }
        }
        atlasApi.ensureLoggedIn()
    }

    // A separate effect, so the update check runs alongside the setup above. Only an Available
    // result opens the dialog; every other result leaves it closed.
    LaunchedEffect(Unit) {
        val result = UpdateChecker(context, settingsStore).checkForUpdate()
        if (result is UpdateCheckResult.Available) {
            updateInfo.value = result.info
        }
    }

    // The dialog exists only while updateInfo is non-null, so setting it to null is how every path
    // closes it.
    updateInfo.value?.let { info ->
        AlertDialog(
            onDismissRequest = { if (!updateBusy.value) updateInfo.value = null },
            title = { Text("Atlas update ${info.versionName}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        buildString {
                            append("A newer Atlas Neural is ready (${info.channel}).\n")
                            append(info.notes.ifBlank { "Install to get the latest fixes." })
                            append("\n\nIf Play Protect blocks it: tap More details → Install anyway.")
                            append("\nAlso allow Install unknown apps for Atlas Neural.")
                        },
                    )
                    if (updateBusy.value) {
                        // The stored percentage is scaled to the bar's 0..1 range, so 45 becomes
                        // 0.45.
                        LinearProgressIndicator(
                            progress = { updateDownloadPct.value / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Text(
                            "Downloading ${updateDownloadPct.value}%",
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !updateBusy.value,
                    onClick = {
                        scope.launch {
                            // Busy is set and the percentage reset before the download starts,
                            // which disables both buttons and shows the bar from 0%.
                            updateBusy.value = true
                            updateDownloadPct.value = 0
                            // runCatching turns a failed download into a status-line message and a
                            // null uri. The dialog then stays open with its buttons enabled again,
                            // so the user can retry or choose Later.
                            val installerUri = runCatching {
                                UpdateChecker(context, settingsStore).downloadUpdate(info) { pct ->
                                    updateDownloadPct.value = pct
                                }
                            }.onFailure { statusLine.value = "Update failed: ${it.message}" }.getOrNull()
                            updateBusy.value = false
                            // Only a returned installer uri closes the dialog and hands the file
                            // to the installer.
                            if (installerUri != null) {
                                updateInfo.value = null
                                UpdateChecker(context, settingsStore).launchInstaller(installerUri)
                            }
                        }
                    },
                ) {
                    Text(if (updateBusy.value) "Downloading…" else "Update now")
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !updateBusy.value,
                    onClick = { updateInfo.value = null },
                ) {
                    Text("Later")
                }
            },
        )
    }

    // When the screen leaves composition, the running session is stopped: the job is cancelled,
    // recording and playback end, and every session value returns to its idle default.
    DisposableEffect(Unit) {
        onDispose {
            stopSession(
                sessionJob = sessionJob,
                voiceRecorder = voiceRecorder,
                voicePlayer = voicePlayer,
                phoneCommander = phoneCommander,
                introPhase = introPhase,
                introRelation = introRelation,
                introGuestName = introGuestName,
                introOwnerSession = introOwnerSession,
                speakerSession = speakerSession,
                recognizedPersonId = recognizedPersonId,
                sessionActive = sessionActive,
                webViewRef = webViewRef,
                statusLine = statusLine,
            )
        }
    }

    // Children are stacked in order: the WebView at the bottom, then the tap layer, spinner, menu
    // button and dock. The later ones are drawn above the tap layer and receive their own taps
    // first.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        // Trailing slashes are trimmed first, so a base ending in "/" or "//" still gives exactly
        // one slash before "neural".
        baseUrl.value?.let { base ->
            val brainUrl = base.trimEnd('/') +
                "/neural?embed=brain&style=atlas-network&v=107"
            // Native activity events from the page are ignored on this screen. onWebViewReady
            // hands the WebView to webViewRef so the JavaScript helpers can reach it.
            BrainWebView(
                url = brainUrl,
                atlasApi = atlasApi,
                onWebViewReady = { webViewRef.value = it },
                onNativeActivity = {},
                onPageFinished = { brainLoaded.value = true },
            )
        }

        // No indication is drawn, so a tap anywhere on the brain shows no ripple across the whole
        // screen.
        val brainTapSource = remember { MutableInteractionSource() }
        // A transparent full-screen layer that takes taps meant for the brain. Each tap checks the
        // microphone permission at that moment, so a permission revoked in system settings is
        // asked for again.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = brainTapSource,
                    indication = null,
                ) {
                    val hasMic =
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    if (!hasMic) {
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        // Called whether or not a session is running; the accessibility label
                        // below describes a tap during a session as stopping it.
                        tryStartSession()
                    }
                }
                .semantics {
                    contentDescription = if (sessionActive.value) {
                        "Stop Atlas voice session"
                    } else {
                        "Start Atlas voice session"
                    }
                    role = Role.Button
                },
        )

        // Also stays visible for as long as baseUrl is null, because no page is loading then.
        if (!brainLoaded.value) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = atlasCyan)
            }
        }

        IconButton(
            onClick = onOpenMenu,
            modifier = Modifier
                .statusBarsPadding()
                .padding(8.dp)
                .align(Alignment.TopStart),
        ) {
            menuIcon()
        }

        // The dock is at most 260dp wide, sits above the navigation bar and uses the glass colour
        // at 42% alpha.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(horizontal = 28.dp, vertical = 10.dp)
                .widthIn(max = 260.dp)
                .fillMaxWidth()
                .background(
                    atlasGlass.copy(alpha = 0.42f),
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Tapping the header row toggles between the collapsed and expanded dock.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.clickable {
                    dockExpanded.value = !dockExpanded.value
                },
            ) {
                // Eyes take priority over the session, so with the eyes open and a session running
                // the label reads EYES OPEN. Either state turns the label green.
                Text(
                    text = when {
                        eyesOpen -> "EYES OPEN"
                        sessionActive.value -> "LISTENING"
                        else -> "ATLAS"
                    },
                    color = if (eyesOpen || sessionActive.value) atlasGreen else atlasCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp,
                )
                Icon(
                    imageVector = if (dockExpanded.value) {
                        Icons.Filled.ExpandLess
                    } else {
                        Icons.Filled.ExpandMore
                    },
                    contentDescription = if (dockExpanded.value) {
                        "Hide controls"
                    } else {
                        "Show controls"
                    },
                    modifier = Modifier.size(16.dp),
                    tint = atlasTextDim,
                )
            }
            // Collapsed, the status line shows one line capped at 18dp; expanded, up to three
            // lines within 54dp. Longer text is cut off with an ellipsis.
            Text(
                text = statusLine.value,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .heightIn(max = if (dockExpanded.value) 54.dp else 18.dp),
                color = atlasText,
                textAlign = TextAlign.Center,
                fontSize = 12.sp,
                maxLines = if (dockExpanded.value) 3 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            LiveBuildProgressCard(
                atlasApi = atlasApi,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth(),
            )
            // Collected here so the effect below can react when the tracked build reaches its end.
            val activeBuildForPush by BuildProgressStore.active.collectAsState()
            // Keyed on job id, status and terminal flag, so progress-only updates do not rerun it.
            // Non-terminal jobs return at once. A terminal job clears the persisted build, so the
            // setup effect does not resume it next time. The status line then reports the outcome,
            // and any other terminal status keeps the current text.
            LaunchedEffect(activeBuildForPush?.jobId, activeBuildForPush?.status, activeBuildForPush?.terminal) {
                val job = activeBuildForPush ?: return@LaunchedEffect
                if (!job.terminal) return@LaunchedEffect
                settingsStore.clearActiveBuild()
                statusLine.value =
                    when {
                        job.status == "succeeded" && job.kind == "website" ->
                            "Website preview ready — open Preview"
                        job.status == "succeeded" ->
                            "App build finished — check WhatsApp for the APK"
                        // The error text is used, or the progress text when the error is blank,
                        // cut to 80 characters, so a 200-character error shows only its first 80.
                        job.status == "failed" ->
                            "Build failed: ${job.error.ifBlank { job.progress }.take(80)}"
                        else -> statusLine.value
                    }
            }
            PreviewInviteChip(
                onOpen = onOpenPreview,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth(),
            )
            // The collapsed hint can only expand the dock; collapsing again goes through the
            // header row.
            if (!dockExpanded.value) {
                Text(
                    text = if (sessionActive.value) {
                        "Tap brain to end · more ▾"
                    } else {
                        "Tap brain to wake · more ▾"
                    },
                    modifier = Modifier
                        .padding(top = 2.dp)
                        .clickable { dockExpanded.value = true },
                    color = atlasTextDim,
                    fontSize = 10.sp,
                )
            }
            if (dockExpanded.value) {
                // The eyes status line appears only when the dock is expanded and the status is
                // non-blank, limited to two lines.
                if (eyesStatus.isNotBlank()) {
                    Text(
                        text = eyesStatus,
                        modifier = Modifier.padding(top = 2.dp),
                        color = atlasTextDim,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.padding(top = 6.dp),
                ) {
                    // Launched in the screen scope because toggleEyes suspends on the phone
                    // commander.
                    TextButton(
                        onClick = {
                            scope.launch {
                                toggleEyes(
                                    phoneCommander = phoneCommander,
                                    context = context,
                                    cameraPermissionLauncher = cameraPermissionLauncher,
                                    eyesOpenRef = eyesOpenState,
                                    webViewRef = webViewRef,
                                    statusLineRef = statusLine,
                                )
                            }
                        },
                    ) {
                        Text(if (eyesOpen) "Close eyes" else "Open eyes", fontSize = 12.sp)
                    }
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The State holder is passed, so the toggle reads the listening
                                // value current when it runs.
                                toggleListening(
                                    context = context,
                                    settingsStore = settingsStore,
                                    bgListeningRef = bgListeningState,
                                    statusLineRef = statusLine,
                                )
                            }
                        },
                    ) {
                        Text(if (bgListening) "Stop listen" else "Hey Atlas", fontSize = 12.sp)
                    }
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            // Launched because statusHint suspends to read the Hey Atlas setting.
                            statusHint(context, settingsStore, statusLine)
                        }
                    },
                ) {
                    hintLabel()
                }
                Text(
                    text = if (sessionActive.value) "Tap brain to end" else "Tap brain once to wake",
                    modifier = Modifier.padding(top = 2.dp),
                    color = atlasTextDim,
                    fontSize = 10.sp,
                )
            }
        }
    }
}

/**
 * Closing turns the web eyes off first, then sends the fixed close phrase to the phone commander
 * and shows its reply. Opening asks the commander first. Only when the commander reports
 * eyesChanged does it open the webcam eyes: directly if CAMERA is already granted, otherwise
 * through the launcher, whose callback opens them after a grant.
 */
private suspend fun toggleEyes(
    phoneCommander: PhoneCommander,
    context: Context,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    eyesOpenRef: State<Boolean>,
    webViewRef: MutableState<WebView?>,
    statusLineRef: MutableState<String>,
) {
    if (eyesOpenRef.value) {
        closeWebEyes(webViewRef)
        statusLineRef.value = phoneCommander.handleUtterance("close your eyes", true).reply
        return
    }
    // Screen eyes first (Accessibility); the webcam eyes follow once the camera is allowed.
    val planned = phoneCommander.handleUtterance("open your eyes", true)
    statusLineRef.value = planned.reply
    // When the commander reports no change, both the webcam step and the camera prompt are
    // skipped; the commander's reply stays on the status line.
    if (!planned.eyesChanged) return
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        openWebEyes(webViewRef)
    } else {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }
}

/**
 * Requests the opposite of the current background listening state; applyHeyAtlasListen receives
 * the status line holder to write its result into.
 */
private suspend fun toggleListening(
    context: Context,
    settingsStore: SettingsStore,
    bgListeningRef: State<Boolean>,
    statusLineRef: MutableState<String>,
) {
    applyHeyAtlasListen(settingsStore, !bgListeningRef.value, context, statusLineRef)
}

/**
 * Checks in priority order: a missing microphone permission wins, then the stored Hey Atlas
 * setting (read once from its flow), and otherwise a general usage hint is shown.
 */
private suspend fun statusHint(context: Context, settingsStore: SettingsStore, statusLine: MutableState<String>) {
    statusLine.value = when {
        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ->
            "Tap the brain and allow the microphone to talk to Atlas"
        settingsStore.heyAtlasListenFlow.first() -> "Say \"Hey Atlas\", or tap the brain and speak"
        else -> "Tap the brain, then ask — try \"find my photos\" or \"open WhatsApp\""
    }
}

@Composable
private fun hintLabel() {
    Text("Hint", fontSize = 12.sp)
}

@Composable
private fun menuIcon() {
    Icon(Icons.Filled.Menu, contentDescription = "Open navigation drawer", tint = atlasText)
}

// Helpers that drive the brain and eyes in the WebView through JavaScript, and the routine
// that speaks a line aloud.

internal fun setBrainActivity(webViewRef: MutableState<WebView?>, state: String) {
    // Calls into the page only when window.AtlasBrain.setActivity exists. The guarded chain and
    // try/catch mean a page that has not yet defined it ignores the call instead of raising a
    // script error. Nothing happens while webViewRef is null, and the null callback means no
    // result is read back.
    webViewRef.value?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.setActivity&&window.AtlasBrain.setActivity('$state')}catch(e){}",
        null
    )
}

internal fun pulseBrainWake(webViewRef: MutableState<WebView?>) {
    // The same guarded pattern, calling the page's wake() if it is defined.
    webViewRef.value?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.wake&&window.AtlasBrain.wake()}catch(e){}",
        null
    )
}

private fun pauseBrain(webViewRef: MutableState<WebView?>) {
    webViewRef.value?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.pause&&window.AtlasBrain.pause()}catch(e){}",
        null
    )
}

private fun resumeBrain(webViewRef: MutableState<WebView?>) {
    webViewRef.value?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.resume&&window.AtlasBrain.resume()}catch(e){}",
        null
    )
}

private fun openWebEyes(webViewRef: MutableState<WebView?>) {
    // Runs only when the page defines openAtlasCamera as a function. Both callers in this file
    // reach it only after CAMERA has been granted.
    webViewRef.value?.evaluateJavascript(
        "try{typeof openAtlasCamera==='function'&&openAtlasCamera(false)}catch(e){}",
        null
    )
}

private fun closeWebEyes(webViewRef: MutableState<WebView?>) {
    // The counterpart of openWebEyes, calling closeAtlasEyes(false) only when the page defines it.
    webViewRef.value?.evaluateJavascript(
        "try{typeof closeAtlasEyes==='function'&&closeAtlasEyes(false)}catch(e){}",
        null
    )
}

/**
 * Shows and speaks one line. The text is first prepared for TTS, and that prepared form is what
 * the status line shows and EyesController remembers. The speaking flag and the SPEAKING brain
 * state are undone in finally, so cancellation or failed playback still clears them and returns
 * the brain to LISTENING when a session is active, or IDLE otherwise. A failed TTS request holds
 * the speaking state for 900 ms instead of playing audio.
 */
internal suspend fun speak(
    api: AtlasApi,
    player: VoicePlayer,
    context: Context,
    webViewRef: MutableState<WebView?>,
    statusLine: MutableState<String>,
    profileId: MutableState<String>,
    sessionActive: MutableState<Boolean>,
    text: String,
) {
    setBrainActivity(webViewRef, BrainActivity.SPEAKING)
    val spoken = SpeechPrep.forTts(text)
    statusLine.value = spoken
    EyesController.setSpeaking(true)
    EyesController.rememberSpoken(spoken)
    try {
        val wav = api.voiceTts(spoken, profileId.value).getOrNull()
        if (wav != null) {
            player.playWav(wav, context.cacheDir)
        } else {
            // No audio came back; hold the speaking state briefly anyway
            delay(900)
        }
    } finally {
        EyesController.setSpeaking(false)
        EyesController.rememberSpoken(spoken)
        setBrainActivity(webViewRef, if (sessionActive.value) BrainActivity.LISTENING else BrainActivity.IDLE)
    }
}

// Sends an utterance to the brain, speaks the streamed answer and returns the final reply text.
internal suspend fun askAndSpeak(
    api: AtlasApi,
    player: VoicePlayer,
    webViewRef: MutableState<WebView?>,
    statusLine: MutableState<String>,
    context: Context,
    profileId: MutableState<String>,
    speakerSession: MutableState<String>,
    store: SettingsStore,
    sessionActive: MutableState<Boolean>,
    text: String,
): String {
    // Order of setup: brain THINKING, status text, an 18000 ms answer ETA, the log entry, then
    // stopping any audio still playing so the new answer does not overlap an old one.
    setBrainActivity(webViewRef, BrainActivity.THINKING)
    statusLine.value = "Atlas is thinking…"
    EyesController.beginAnswerEta("Atlas is thinking…", 18000L)
    api.clientLog("utterance", text, null, null, "thinking")
    player.stop()
    // coroutineScope makes the speaker coroutine a child. A failure here cancels it, and the
    // function does not return while it is still running.
    return coroutineScope {
        val spokenDuringStream = StringBuilder()

        // Producer/consumer TTS pipeline: the stream callback enqueues, a single speaker
        // coroutine drains in order, so speech starts before the stream has finished.
        val speakChannel = Channel<String>(Channel.UNLIMITED)
        val speakerJob = launch {
            // Each sentence is shown, remembered and spoken as it comes; the accumulated text can
            // stand in as the reply.
            speakLoop(speakChannel, spokenDuringStream, api, player, context, webViewRef, statusLine, profileId)
            // Runs after speakLoop returns; the finally block below then sets LISTENING instead
            // when a session is still active.
            setBrainActivity(webViewRef, BrainActivity.IDLE)
        }
        try {
            // Each streamed chunk is passed to speakSentence with the channel, so speech can begin
            // before neuralSayStream returns.
            val result = api.neuralSayStream(
                text,
                source = "voice",
                profileId = profileId.value,
                speakerSession = speakerSession.value,
            ) { chunk ->
                speakSentence(speakChannel, chunk)
            }
            // The channel is closed before the join, so the speaker can drain the queued sentences
            // and finish. The join then waits until everything queued has been spoken before the
            // reply is built.
            speakChannel.close()
            speakerJob.join()
            when (result) {
                is ApiResult.Success -> {
                    val answer = result.json?.optString("reply")?.takeIf { it.isNotBlank() }
                        ?: result.json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: spokenDuringStream.toString()
                    val reply = answer.trim().ifBlank { "I couldn't catch that." }
                    // publishVoicePreview already starts build tracking from this same root. The
                    // build is also persisted with the profile id, so the setup effect in
                    // HomeScreen can resume it on a later launch.
                    result.json?.let { root ->
                        publishVoicePreview(root)
                        val parsed = ChatJson.response(root)
                        if (parsed.buildJobId.isNotBlank()) {
                            store.saveActiveBuild(
                                parsed.buildJobId,
                                parsed.buildKind.ifBlank { "android" },
                                profileId.value,
                            )
                        }
                    }
                    api.clientLog("chat_reply", text, reply)
                    EyesController.finishAnswerEta()
                    reply
                }
                is ApiResult.Error -> {
                    // The stream has already finished speaking by this point, so the fallback is
                    // spoken on its own through speak and also returned as the reply.
                    api.clientLog("error", text, null, result.message)
                    EyesController.finishAnswerEta()
                    val fallback = "I had trouble reaching my brain. " + result.message
                    speak(api, player, context, webViewRef, statusLine, profileId, sessionActive, fallback)
                    fallback
                }
            }
        } catch (e: Exception) {
            speakChannel.close()
            speakerJob.cancel()
            EyesController.clearAnswerEta()
            throw e
        } finally {
            // Runs on every path, so the speaking flag never stays set after an answer ends.
            EyesController.setSpeaking(false)
            setBrainActivity(webViewRef, if (sessionActive.value) BrainActivity.LISTENING else BrainActivity.IDLE)
        }
    }
}

private suspend fun askAssistant(
	api: AtlasApi,
	webViewRef: MutableState<WebView?>,
	statusLine: MutableState<String>,
	profileId: MutableState<String>,
	speakerSession: MutableState<String>,
	text: String,
): String {
	setBrainActivity(webViewRef, BrainActivity.THINKING)
	statusLine.value = "Atlas is thinking…"
	EyesController.beginAnswerEta("Atlas is thinking…", 28000L)
	api.clientLog("utterance", text, state = "thinking")
	return try {
		when (val result = api.neuralSay(
			text,
			channel = "voice",
			profileId = profileId.value,
			speakerSession = speakerSession.value,
		)) {
			is ApiResult.Success -> {
				val body = result.json
				// Prefer a non-blank "reply", otherwise fall back to "message".
				val reply = (body?.optString("reply")?.takeIf { it.isNotBlank() }
					?: body?.optString("message").orEmpty())
					.trim()
					.ifBlank { "I couldn't catch that." }
				api.clientLog("chat_reply", text, reply)
				EyesController.finishAnswerEta()
				reply
			}
			is ApiResult.Error -> {
				api.clientLog("error", text, error = result.message)
				EyesController.finishAnswerEta()
				"I had trouble reaching my brain. ${result.message}"
			}
		}
	} catch (e: Exception) {
		EyesController.clearAnswerEta()
		throw e
	}
}

/**
 * Resets every session value to its idle default and stops all session work. The job is cancelled
 * first, so the session coroutine is asked to stop before its state is cleared. Then the intro and
 * speaker values are reset, the commander's speaker session is cleared, recording is cancelled,
 * playback stopped, the ETA cleared, the brain set to IDLE and the first status text restored.
 * With no session running, it only rewrites those defaults.
 */
fun stopSession(
	phoneCommander: PhoneCommander,
	voiceRecorder: VoiceRecorder,
	voicePlayer: VoicePlayer,
	sessionJob: MutableState<Job?>,
	sessionActive: MutableState<Boolean>,
	introPhase: MutableState<IntroducePhase>,
	introRelation: MutableState<String?>,
	introGuestName: MutableState<String?>,
	speakerSession: MutableState<String>,
	recognizedPersonId: MutableState<String>,
	introOwnerSession: MutableState<String>,
	webViewRef: MutableState<WebView?>,
	statusLine: MutableState<String>,
) {
	sessionJob.value?.cancel()
	sessionJob.value = null
	sessionActive.value = false
	introPhase.value = IntroducePhase.NONE
	introRelation.value = null
	introGuestName.value = null
	speakerSession.value = ""
	recognizedPersonId.value = ""
	introOwnerSession.value = ""
	// Clear the speaker session bound to the phone commander.
	phoneCommander.bindSpeakerSession("")
	voiceRecorder.cancel()
	voicePlayer.stop()
	EyesController.clearAnswerEta()
	setBrainActivity(webViewRef, BrainActivity.IDLE)
	statusLine.value = "Tap the brain to wake Atlas"
}

/**
 * Fills in the default port when the URI has none, so an https URI without a port and one with
 * ":443" compare equal. An unknown scheme without a port gives -1.
 */
private fun effectivePort(u: Uri): Int = when {
    u.port != -1 -> u.port
    u.scheme.equals("https", ignoreCase = true) -> 443
    u.scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

/**
 * A null origin or an origin without a host never matches. Otherwise scheme and host are compared
 * ignoring case, and ports are compared after defaults are applied. For example, origin scheme
 * https with host h and no port matches a page at https, host H, port 443; an http origin never
 * matches an https page.
 */
private fun isSameOrigin(origin: Uri?, pageUrl: String): Boolean {
    if (origin == null) return false
    val page = Uri.parse(pageUrl)
    val host = origin.host ?: return false
    return origin.scheme.equals(page.scheme, ignoreCase = true) &&
        host.equals(page.host, ignoreCase = true) &&
        effectivePort(origin) == effectivePort(page)
}

/**
 * Hosts the brain page in a WebView that takes no focus, so taps go to the layer drawn above it.
 * Camera and microphone requests from the loaded origin are granted when Android already holds the
 * needed permissions. Otherwise the request is parked in permBridge and Android is asked, through
 * the activity when there is one, or else through the launcher.
 */
@Composable
fun BrainWebView(
    url: String,
    atlasApi: AtlasApi? = null,
    onWebViewReady: (WebView) -> Unit,
    onNativeActivity: (String) -> Unit,
    onPageFinished: () -> Unit = {},
) {
    val context = LocalContext.current
    // Null when the composition's context is not an Activity; permission requests then go through
    // the launcher.
    val activity = context as? Activity
    val permBridge = remember { WebViewPermissionBridge() }
    // The chrome client is created once in the factory, so it reads the origin check's URL through
    // this holder and always sees the latest url.
    val currentUrl = rememberUpdatedState(url)

    // Result of the Android permission request: grants the page only the
    // resources whose permission was given; other resources pass straight through.
    val mediaPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results -> permBridge.answer(results) }

    DisposableEffect(Unit) {
        // Connects the bridge to the launcher while the composable is active.
        permBridge.requestAndroidPermissions = { _ ->
            mediaPermLauncher.launch(arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ))
        }
        // The activity hands the result of its request 4107 to the bridge on screen.
        WebViewPermissionBridge.active = permBridge
        // Clears the shared slot only if it still holds this bridge, so a bridge registered later
        // by another BrainWebView is not removed.
        onDispose {
            permBridge.requestAndroidPermissions = null
            if (WebViewPermissionBridge.active === permBridge) WebViewPermissionBridge.active = null
        }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                // A transparent background lets whatever is drawn behind the WebView show through
                // the page.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The WebView takes no focus; taps on the brain reach the full-screen tap layer in
                // HomeScreen, which is drawn above it.
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                setOnTouchListener { _, _ -> false }
                settings.apply {
                    // JavaScript is required for the evaluateJavascript helpers and the page's own
                    // script. Playback without a user gesture is allowed because taps are taken by
                    // the layer above the page. Mixed content is refused, so an https page cannot
                    // load http resources.
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    allowContentAccess = true
                    allowFileAccess = false
                    cacheMode = WebSettings.LOAD_DEFAULT

                    // Keeps the page at the device's width, like a mobile app
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }
                // Clears the cache once, while the stored version is lower than 107.
                val prefs = ctx.getSharedPreferences("atlas_webview", 0)
                // A failed clear is ignored, but the marker is still written, so the clear is
                // tried only once.
                if (prefs.getInt("last_cleared_version", 0) < 107) {
                    try {
                        clearCache(true)
                        clearFormData()
                    } catch (_: Exception) {}
                    prefs.edit().putInt("last_cleared_version", 107).apply()
                }
                // Copies the session cookies to the URL's origin (scheme + host).
                try {
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    val base = url.substringBefore('?').let { u ->
                        val i = u.indexOf('/', u.indexOf("://") + 3)
                        if (i > 0) u.substring(0, i) else u
                    }
                    atlasApi?.syncSessionCookiesToWebView(base)
                } catch (_: Exception) {}
                // Exposes a native object to the page as AtlasNative, built with the
                // onNativeActivity callback.
                addJavascriptInterface(AtlasNativeBridge(onNativeActivity), "AtlasNative")
                webViewClient = object : WebViewClient() {
                    // The caller's callback runs first, then cookies are synced again for the
                    // origin of the URL that actually finished loading, which can differ from the
                    // one first requested.
                    override fun onPageFinished(view: WebView, url: String) {
                        onPageFinished()
                        try {
                            val base = url.substringBefore('?').let { u ->
                                val i = u.indexOf('/', u.indexOf("://") + 3)
                                if (i > 0) u.substring(0, i) else u
                            }
                            atlasApi?.syncSessionCookiesToWebView(base)
                        } catch (_: Exception) {}
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest) {
                        // Any request whose origin differs from the current page's origin is
                        // denied before permissions are checked.
                        if (!isSameOrigin(request.origin, currentUrl.value)) {
                            try { request.deny() } catch (_: Exception) {}
                            return
                        }
                        val wanted = request.resources
                        val hasCam = ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                        val hasMic = ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        val needCam = PermissionRequest.RESOURCE_VIDEO_CAPTURE in wanted
                        val needMic = PermissionRequest.RESOURCE_AUDIO_CAPTURE in wanted
                        // Only the camera and microphone resources are checked; others the page
                        // asks for do not block and are granted along with them. For example, a
                        // video-only request with CAMERA granted and RECORD_AUDIO missing is
                        // ready.
                        val ready = (!needCam || hasCam) && (!needMic || hasMic)
                        if (ready) {
                            // If granting throws, the request is denied, so the page always gets
                            // an answer.
                            try { request.grant(wanted) } catch (_: Exception) { request.deny() }
                        } else {
                            // Permission missing: keep the request and ask Android.
                            permBridge.pending = request
                            if (activity != null) {
                                try {
                                    // Both permissions are requested even when the page wanted
                                    // only one of them.
                                    activity.requestPermissions(
                                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                                        4107
                                    )
                                } catch (_: Exception) {
                                    // When the request cannot be started, the parked request is
                                    // dropped and denied so the page is not left waiting.
                                    permBridge.pending = null
                                    try { request.deny() } catch (_: Exception) {}
                                }
                            } else {
                                // The launcher path is wired only while the DisposableEffect is
                                // active; after disposal it is null and the request is denied.
                                val fb = permBridge.requestAndroidPermissions
                                if (fb != null) {
                                    fb(wanted)
                                } else {
                                    permBridge.pending = null
                                    try { request.deny() } catch (_: Exception) {}
                                }
                            }
                        }
                    }
                }
                // The WebView is handed out before loadUrl, so webViewRef and BrainLifecycle
                // already hold it while the page loads.
                onWebViewReady(this)
                BrainLifecycle.webView = this
                loadUrl(url)
            }
        },
        update = { wv ->
            if (wv.url != url) wv.loadUrl(url)
        },
        onRelease = { wv -> wv.destroy() },
    )
}
