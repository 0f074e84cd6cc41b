package com.qualevel.neural.ui

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.WebView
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.qualevel.neural.build.BuildProgressStore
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
import com.qualevel.neural.ui.theme.atlasCyan
import com.qualevel.neural.ui.theme.atlasGlass
import com.qualevel.neural.ui.theme.atlasGreen
import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim
import com.qualevel.neural.update.UpdateCheckResult
import com.qualevel.neural.update.UpdateChecker
import com.qualevel.neural.update.UpdateInfo
import com.qualevel.neural.voice.IntroducePhase
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

private const val TAG = "VoiceScreen"

/**
 * Turns one chat response into build tracking and at most one preview. A non-blank build job id
 * starts progress tracking, with "android" as the kind when none is given. A website preview wins
 * over web sources. When neither is present, nothing is published.
 */
private fun publishVoicePreview(root: JSONObject) {
    val parsed = ChatJson.response(root)
    if (parsed.buildJobId.isNotBlank()) {
        BuildProgressStore.start(parsed.buildJobId, parsed.buildKind.ifBlank { "android" })
    }
    val site = parsed.websitePreview
    // A website preview needs HTML or a URL. If both are present, HTML decides the kind, but both
    // fields are still passed along.
    if (site != null && (site.html.isNotBlank() || site.url.isNotBlank())) {
        PreviewStore.publish(
            PreviewItem(
                title = site.title.ifBlank { "Website preview" },
                kind = if (site.html.isNotBlank()) PreviewKind.Html else PreviewKind.Url,
                html = site.html,
                url = site.url,
            ),
            expand = true,
        )
        // Returning here keeps the first web source from replacing the website preview that was
        // just published.
        return
    }
    // Only the first source is shown. An empty source list publishes nothing.
    parsed.sources.firstOrNull()?.let { source ->
        PreviewStore.publish(
            PreviewItem(
                title = source.title.ifBlank { "Web result" },
                kind = PreviewKind.Url,
                url = source.url,
            ),
            expand = true,
        )
    }
}

@Composable
fun HomeScreen(
    atlasApi: AtlasApi,
    settingsStore: SettingsStore,
    onOpenMenu: () -> Unit = {},
    onOpenPreview: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope: CoroutineScope = rememberCoroutineScope()

    val baseUrl = remember { mutableStateOf<String?>(null) }
    val brainLoaded = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val statusLine = remember { mutableStateOf("Tap the brain to wake Atlas") }
    val sessionActive = remember { mutableStateOf(false) }
    val profileId = remember { mutableStateOf("") }
    val profileName = remember { mutableStateOf("") }
    val sessionJob = remember { mutableStateOf<Job?>(null) }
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
    val phoneCommander = remember { PhoneCommander(context, atlasApi) }
    // Kept as State so long-running work reads the current value, not a snapshot.
    val eyesOpenState = EyesController.eyesOpen.collectAsState()
    val eyesOpen by eyesOpenState
    val bgListeningState = EyesController.listening.collectAsState()
    val bgListening by bgListeningState
    val eyesStatus by EyesController.status.collectAsState()
    val updateInfo = remember { mutableStateOf<UpdateInfo?>(null) }
    val updateBusy = remember { mutableStateOf(false) }
    val updateDownloadPct = remember { mutableStateOf(0) }

    // Every piece of session state goes in as a State holder, not a value, so the session can read
    // and write what the screen shows while it runs.
    fun tryStartSession() = startSession(
        context = context,
        atlasApi = atlasApi,
        scope = scope,
        sessionActiveRef = sessionActive,
        phoneCommander = phoneCommander,
        voiceRecorder = voiceRecorder,
        voicePlayer = voicePlayer,
        sessionJobRef = sessionJob,
        introPhaseRef = introPhase,
        introRelationRef = introRelation,
        introGuestNameRef = introGuestName,
        speakerSessionRef = speakerSession,
        recognizedPersonIdRef = recognizedPersonId,
        introOwnerSessionRef = introOwnerSession,
        webViewRef = webViewRef,
        statusLineRef = statusLine,
        settingsStore = settingsStore,
        profileNameRef = profileName,
        profileIdRef = profileId,
        flippieProfileIdRef = flippieProfileId,
        eyesOpenRef = eyesOpenState,
    )

    val micPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) tryStartSession() else statusLine.value = "Microphone permission denied"
    }

    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // Webcam eyes open only after camera permission is granted. Denial leaves a status
            // message pointing to the Accessibility path.
            openWebEyes(webViewRef)
            statusLine.value = "Webcam eyes opening…"
        } else {
            statusLine.value =
                "Camera permission denied — screen eyes still work via Accessibility"
        }
    }

    // Runs once when the screen enters composition. Each `first()` reads the stored value once, so
    // later profile changes are not picked up here.
    LaunchedEffect(Unit) {
        // The brain WebView is not composed until this is set, so the spinner stays up until then.
        baseUrl.value = settingsStore.currentBaseUrl()
        profileId.value = settingsStore.profileIdFlow.first()
        profileName.value = settingsStore.profileNameFlow.first()
        // A saved build is restored only when no build is already tracked in memory, so a running
        // build's progress is not reset.
        settingsStore.loadActiveBuild()?.let { (jobId, kind) ->
            if (BuildProgressStore.active.value == null) {
                BuildProgressStore.start(jobId, kind)
            }
        }
        atlasApi.ensureLoggedIn()
    }

    LaunchedEffect(Unit) {
        val result = UpdateChecker(context, settingsStore).checkForUpdate()
        if (result is UpdateCheckResult.Available) {
            updateInfo.value = result.info
        }
    }

    // The dialog stays up as long as `updateInfo` is non-null. Outside taps and "Later" cannot
    // close it while a download is in progress.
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
                        // The callback reports whole percent values from 0 to 100, scaled here to
                        // 0..1. For example, 45 becomes 0.45.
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
                            // The busy flag goes up before the download starts and comes down
                            // after it ends. This disables both buttons and blocks dismissal in
                            // between.
                            updateBusy.value = true
                            updateDownloadPct.value = 0
                            val installerUri = UpdateChecker(context, settingsStore).downloadUpdate(info) { pct ->
                                updateDownloadPct.value = pct
                            }
                            updateBusy.value = false
                            // A null installer URI leaves the dialog open with "Update now"
                            // enabled again, so the user can retry.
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

    // When the screen leaves composition, the session job, recorder and player are stopped and
    // session state is reset. Without this they would outlive the screen.
    DisposableEffect(Unit) {
        onDispose {
            cancelSessionJob(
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

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Transparent),
    ) {
        // Trimming trailing slashes avoids a double slash, so a base ending in "/" still yields
        // ".../neural?embed=brain…".
        baseUrl.value?.let { base ->
            val brainUrl = base.trimEnd('/') +
                "/neural?embed=brain&style=atlas-network&v=107"
            BrainWebView(
                url = brainUrl,
                atlasApi = atlasApi,
                webViewRef = { webViewRef.value = it },
                onPageStarted = {},
                onPageFinished = { brainLoaded.value = true },
            )
        }

        val brainTapSource = remember { MutableInteractionSource() }
        // This full-size transparent layer is declared after the WebView, so it sits on top and
        // takes taps meant for the brain. The menu and dock are declared later, so they stay above
        // it and still get their own taps. `indication = null` removes the ripple over the whole
        // screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = brainTapSource,
                    indication = null,
                ) {
                    // Permission is checked on every tap. If it is missing, the launcher callback
                    // starts the session once the user grants it.
                    val hasMic =
                        androidx.core.content.ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.RECORD_AUDIO,
                        ) == PackageManager.PERMISSION_GRANTED
                    if (!hasMic) {
                        micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        tryStartSession()
                    }
                }
                .semantics {
                    // The spoken label follows `sessionActive`, so screen readers hear the same
                    // start/stop wording the dock shows.
                    contentDescription = if (sessionActive.value) {
                        "Stop Atlas voice session"
                    } else {
                        "Start Atlas voice session"
                    }
                    role = Role.Button
                },
        )

        // The spinner shows until `onPageFinished` fires. This includes the time before `baseUrl`
        // is loaded and no WebView exists yet.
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
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier.clickable {
                    dockExpanded.value = !dockExpanded.value
                },
            ) {
                Text(
                    text = when {
                        // Eyes open takes precedence over an active session for the dock label,
                        // while the colour turns green in either case.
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
            // When collapsed, the status fits one line within 18dp. When expanded, it fits up to
            // three lines within 54dp. Longer text is ellipsized in both cases.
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
            val activeBuildForPush by BuildProgressStore.active.collectAsState()
            // Re-runs whenever the job id, status or terminal flag changes. Only a terminal job is
            // acted on.
            LaunchedEffect(activeBuildForPush?.jobId, activeBuildForPush?.status, activeBuildForPush?.terminal) {
                val job = activeBuildForPush ?: return@LaunchedEffect
                if (!job.terminal) return@LaunchedEffect
                // Clearing the saved build stops the startup restore from tracking a job that has
                // already finished.
                settingsStore.clearActiveBuild()
                statusLine.value =
                    when {
                        job.status == "succeeded" && job.kind == "website" ->
                            "Website preview ready — open Preview"
                        job.status == "succeeded" ->
                            "App build finished — check WhatsApp for the APK"
                        // The failure text uses the error message, or the progress text when the
                        // error is blank, cut to 80 characters to fit the dock.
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
            // The collapsed hint is a second way to expand the dock. Tapping it only expands,
            // while the header row toggles.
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
                    TextButton(
                        onClick = {
                            scope.launch {
                                // The eyes State is passed, not `eyesOpen`, so the toggle sees the
                                // current value when the coroutine runs.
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
                                // Passes the listening State for the same reason: the toggle must
                                // see the current value, not the one captured at composition.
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
