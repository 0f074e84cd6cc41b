/*
 * Renders the shared chat session and sends typed messages through local device handlers or the
 * streaming chat API. Messages and the busy flag live in ChatSessionHolder, and replies run in
 * that holder's scope, so an answer keeps arriving after the screen leaves composition. On entry
 * the screen reads the profile from SettingsStore, loads that profile's history once, restores any
 * saved build job, binds build callbacks and checks login. The save effect writes nothing until
 * historyLoadedFor matches the current profile, so a not-yet-loaded list cannot overwrite stored
 * history. Finished answers can publish a website or source page to PreviewStore for the Preview
 * tab.
 */
package com.qualevel.neural.ui

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.qualevel.neural.build.BuildProgressStore
import com.qualevel.neural.chat.ChatMessage
import com.qualevel.neural.chat.ChatSessionHolder
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.ChatJson
import com.qualevel.neural.data.ChatResponse
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.data.StoredChatMessage
import com.qualevel.neural.data.WebsitePreview
import com.qualevel.neural.phone.DeviceFileSearch
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.phone.PhoneCommander
import com.qualevel.neural.preview.PreviewItem
import com.qualevel.neural.preview.PreviewKind
import com.qualevel.neural.preview.PreviewStore
import com.qualevel.neural.ui.components.LiveBuildProgressCard
import com.qualevel.neural.ui.components.PreviewInviteChip
import com.qualevel.neural.ui.theme.atlasCyan
import com.qualevel.neural.ui.theme.atlasCyanContainer
import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Pushes the generated website, or else the first research source, to the Preview tab.
private fun publishChatPreview(parsed: ChatResponse) {
    // A website preview wins over research sources, but one with both html and url blank falls
    // through to the sources branch below.
    parsed.websitePreview?.let { site ->
        if (site.html.isNotBlank() || site.url.isNotBlank()) {
            // Inline html is preferred when both are set; html "<p>Hi</p>" with a url still gives
            // PreviewKind.Html.
            val kind = if (site.html.isNotBlank()) PreviewKind.Html else PreviewKind.Url
            PreviewStore.publish(
                PreviewItem(
                    title = site.title.ifBlank { "Website preview" },
                    kind = kind,
                    html = site.html,
                    url = site.url,
                ),
                showInvite = true,
            )
            // Returning here keeps the first source from replacing the website preview that was
            // just published.
            return
        }
    }
    // Only the first source is published; an empty source list publishes nothing.
    parsed.sources.firstOrNull()?.let { src ->
        PreviewStore.publish(
            PreviewItem(
                title = src.title.ifBlank { "Web result" },
                kind = PreviewKind.Url,
                url = src.url,
                subtitle = "Opened from chat research sources.",
            ),
            showInvite = true,
        )
    }
}

/**
 * Chat tab: reads shared session state, loads and saves per-profile history, keeps the list
 * scrolled to new output and hands the input to sendMessage.
 */
@Composable
fun ChatScreen(
    atlasApi: AtlasApi,
    settingsStore: SettingsStore,
    onOpenPreview: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected from ChatSessionHolder flows, so any writer of the session, including a reply
    // still running after the screen left, drives recomposition here.
    val messages by ChatSessionHolder.messages.collectAsState()
    val busy by ChatSessionHolder.busy.collectAsState()
    // The draft text is local to this composition and is lost when the screen leaves, unlike the
    // messages.
    val input = remember { mutableStateOf("") }
    // Seeded from the holder so the first frames use the last known profile before the settings
    // store is read.
    val profileId = remember { mutableStateOf(ChatSessionHolder.profileId) }
    val listState = rememberLazyListState()
    // Remembered per composition so one commander serves every send from this screen instance.
    val phoneCommander = remember { PhoneCommander(context, atlasApi) }

    // Runs once each time the screen enters composition, in a fixed order: profile, history, saved
    // build, build callbacks, then login.
    LaunchedEffect(Unit) {
        // first() suspends until the store emits, so nothing below runs before the profile id is
        // known.
        profileId.value = settingsStore.profileIdFlow.first()
        ChatSessionHolder.profileId = profileId.value
        // History is loaded only when the holder was last loaded for another profile, so returning
        // to the tab keeps the in-memory list, including a bubble still streaming.
        if (ChatSessionHolder.historyLoadedFor != profileId.value) {
            // Stored entries carry no system flag, since the save effect filters system lines out
            // before writing.
            val loaded = settingsStore.loadChatHistory(profileId.value).map { m ->
                ChatMessage(
                    fromUser = m.fromUser,
                    text = m.text,
                    researched = m.researched,
                    sources = m.sources,
                    websitePreview = m.websitePreview,
                )
            }
            // The list is replaced first and the profile is marked second; marking is what lets
            // the save effect start writing.
            ChatSessionHolder.replaceAll(loaded)
            ChatSessionHolder.historyLoadedFor = profileId.value
        }
        // A build job saved during an earlier session is restarted in the progress store before
        // polling is ensured.
        settingsStore.loadActiveBuild()?.let { (jobId, kind) ->
            BuildProgressStore.start(jobId, kind, atlasApi)
        }
        BuildProgressStore.ensurePolling(atlasApi)
        // Callbacks are rebound on every entry so they capture this composition's scope and
        // settings store.
        BuildProgressStore.bindCallbacks(
            onFinished = { job ->
                ChatSessionHolder.add(
                    ChatMessage(
                        fromUser = false,
                        text = BuildProgressStore.completionMessage(job),
                        isSystem = true,
                    ),
                )
                // The chat line now reports the build, so its card and the saved build are cleared.
                BuildProgressStore.clearIf(job.jobId)
                scope.launch { settingsStore.clearActiveBuild() }
            },
            onProgress = { job ->
                if (!job.done && job.prompt.isNotBlank()) {
                    // Saved only while the job runs and has a prompt; the write runs in the
                    // composition scope, which is cancelled when the screen leaves composition.
                    scope.launch { settingsStore.saveActiveBuild(job.jobId, job.kind, ChatSessionHolder.profileId) }
                }
            },
        )

        // Login is checked after the build store is set up, so a restored build starts even when
        // login fails.
        atlasApi.ensureLoggedIn().let { login ->
            when (login) {
                is ApiResult.Error -> if (!ChatSessionHolder.greeted) {
                    // greeted stays false on error, so each entry shows the error again and a
                    // later successful login can still add the greeting.
                    ChatSessionHolder.add(
                        ChatMessage(fromUser = false, text = login.message, isSystem = true),
                    )
                }

                is ApiResult.Success -> if (!ChatSessionHolder.greeted) {
                    // The flag is set before the line is added, so the greeting appears at most
                    // once for the holder's lifetime.
                    ChatSessionHolder.greeted = true
                    ChatSessionHolder.add(
                        ChatMessage(
                            fromUser = false,
                            text = "Chat ready — Cursor-style flow. Answers stream here and keep going if you leave this tab. Builds continue in the background.",
                            isSystem = true,
                        ),
                    )
                }
            }
        }
    }

    // Persist the conversation only once this profile's history has been loaded.
    LaunchedEffect(messages, profileId.value) {
        // Leaving early also covers a profile switch in progress: the old list is not saved under
        // the new profile id.
        if (ChatSessionHolder.historyLoadedFor != profileId.value) return@LaunchedEffect
        // Streaming bubbles are skipped, so partial text is never stored; system lines are dropped
        // as well.
        settingsStore.saveChatHistory(
            profileId.value,
            messages.filter { !it.isSystem && !it.streaming }.map { m ->
                StoredChatMessage(
                    fromUser = m.fromUser,
                    text = m.text,
                    researched = m.researched,
                    sources = m.sources,
                    websitePreview = m.websitePreview,
                )
            },
        )
    }

    // Auto-scroll only while the user has not scrolled away from the bottom.
    val stickToBottom = remember { mutableStateOf(true) }

    // Keyed on the list state so one collector watches each list.
    LaunchedEffect(listState) {
        // snapshotFlow re-reads layout info whenever it changes, and distinctUntilChanged writes
        // the flag only when the bottom state flips.
        snapshotFlow { listState.isAtBottom() }
            .distinctUntilChanged()
            .collect { stickToBottom.value = it }
    }

    // Restarts on a new message, a busy change (the thinking row appears or goes) or a return to
    // the bottom; a streaming bubble that only grows in text does not change these keys.
    LaunchedEffect(messages.size, busy, stickToBottom.value) {
        if (!stickToBottom.value) return@LaunchedEffect
        // The count includes the live-build item and the thinking row, so with 5 messages, the
        // build item and the thinking row the target is index 6.
        val last = listState.layoutInfo.totalItemsCount - 1
        if (last >= 0) {
            listState.animateScrollToItem(last)
        }
    }

    // Collected here and handed to ThinkingRow as the progress of the wait for an answer.
    val answerEta by EyesController.answerEta.collectAsState()
    Box(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // The list takes the leftover height above the input row and is capped at 840dp and
            // centred on wide screens.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .widthIn(max = 840.dp)
                    .align(Alignment.CenterHorizontally),
                contentPadding = PaddingValues(top = 8.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys come from messageStableKey, so the streaming bubble keeps its row while its
                // text changes.
                itemsIndexed(messages, key = { index, message -> messageStableKey(index, message) }) { _, message ->
                    ChatBubbleRow(message = message, onOpenPreview = onOpenPreview)
                }
                // The live-build item sits after the messages in every composition, so it stays in
                // the item count used for auto-scroll.
                item(key = "live-build") {
                    LiveBuildProgressItem(atlasApi)
                }
                // Shown only before the streaming bubble exists; once that bubble is added, its
                // text takes the row's place.
                if (busy && messages.none { it.streaming }) {
                    item(key = "thinking") {
                        ThinkingRow(eta = answerEta)
                    }
                }
            }
            PreviewInviteChip(
                onOpen = onOpenPreview,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Grows up to six lines before scrolling inside the field.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { InputPlaceholder() },
                    singleLine = false,
                    maxLines = 6,
                    shape = RoundedCornerShape(18.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = atlasText,
                        unfocusedTextColor = atlasText,
                        focusedContainerColor = Color(0x220E2A3A),
                        unfocusedContainerColor = Color(0x180E2A3A),
                        cursorColor = atlasCyan,
                        focusedBorderColor = atlasCyan,
                        unfocusedBorderColor = Color(0x3344D7FF),
                    ),
                )
                // Uses the holder's scope, not the composition scope, so the request survives the
                // screen leaving; busy is the value read at this recomposition.
                FloatingActionButton(
                    onClick = {
                        sendMessage(
                            scope = ChatSessionHolder.scope,
                            busy = busy,
                            input = input,
                            atlasApi = atlasApi,
                            context = context,
                            phoneCommander = phoneCommander,
                            settingsStore = settingsStore,
                            profileId = profileId,
                            text = input.value,
                        )
                    },
                    shape = RoundedCornerShape(16.dp),
                    containerColor = atlasCyanContainer,
                    contentColor = atlasCyan,
                ) {
                    SendIcon()
                }
            }
        }
    }
}

/**
 * One chat bubble: user messages align right with the tail at bottom end, others align left with
 * the tail at bottom start; links and source rows follow the text.
 */
@Composable
private fun ChatBubbleRow(message: ChatMessage, onOpenPreview: () -> Unit = {}) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.fromUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(
                    color = when {
                        // The system check comes first, so a system line gets the system colour
                        // even if fromUser were true.
                        message.isSystem -> Color(0x33FF6577)
                        message.fromUser -> Color(0x3344D7FF)
                        else -> Color(0x22FFFFFF)
                    },
                    shape = RoundedCornerShape(
                        topStart = 16.dp,
                        topEnd = 16.dp,
                        bottomEnd = if (message.fromUser) 4.dp else 16.dp,
                        bottomStart = if (message.fromUser) 16.dp else 4.dp,
                    ),
                )
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = message.text,
                    color = atlasText,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The badge appears only on assistant messages marked researched.
                if (!message.fromUser && message.researched) {
                    Text(
                        text = "Researched answer",
                        color = atlasCyan,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // This uses showInvite = false and calls onOpenPreview itself, unlike
                // publishChatPreview. The kind choice is the same: html if present, else url.
                message.websitePreview?.let { preview ->
                    Text(
                        text = "Website ready — open Preview tab",
                        modifier = Modifier
                            .clickable {
                                // Republished on tap so an older message can be reopened after the
                                // preview changed.
                                PreviewStore.publish(
                                    PreviewItem(
                                        title = preview.title.ifBlank { "Website preview" },
                                        kind = if (preview.html.isNotBlank()) PreviewKind.Html else PreviewKind.Url,
                                        html = preview.html,
                                        url = preview.url,
                                    ),
                                    showInvite = false,
                                )
                                onOpenPreview()
                            }
                            .padding(vertical = 4.dp),
                        color = atlasCyan,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    // The card draws nothing for a blank html preview, so a url-only preview shows
                    // just the link.
                    WebsitePreviewCard(preview = preview)
                }
                for (src in message.sources) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0x2244D7FF), RoundedCornerShape(10.dp))
                            .clickable {
                                // Sources whose url fails safeHttpUrl still show, but tapping them
                                // publishes nothing and does not switch tabs.
                                ChatJson.safeHttpUrl(src.url)?.let { url ->
                                    PreviewStore.publish(
                                        PreviewItem(
                                            title = src.title.ifBlank { "Web page" },
                                            kind = PreviewKind.Url,
                                            url = url,
                                        ),
                                        showInvite = false,
                                    )
                                    onOpenPreview()
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(
                            text = src.title,
                            color = atlasCyan,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = src.url,
                            color = atlasTextDim,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Renders a preview's inline html in a fixed 280dp WebView; it draws nothing when the trimmed html
 * is blank.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun WebsitePreviewCard(preview: WebsitePreview) {
    val html = preview.html.trim()
    // Trimming first means whitespace-only html counts as blank.
    if (html.isBlank()) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0x22101828), RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = preview.title.ifBlank { "Website preview" },
            color = atlasCyan,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .height(280.dp),
            factory = { ctx ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    // A plain WebViewClient keeps link navigation inside this view.
                    webViewClient = WebViewClient()
                    settings.javaScriptEnabled = true
                    // Storage, caching, mixed content, file access and content access are all
                    // turned off for the rendered page.
                    settings.domStorageEnabled = false
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    setBackgroundColor(0xFF0B1220.toInt())
                    // The fixed https base url lets relative links in the html resolve and gives
                    // the page an https origin.
                    loadDataWithBaseURL("https://atlas.local/preview/", html, "text/html", "UTF-8", null)
                }
            },
            update = { view ->
                view.loadDataWithBaseURL("https://atlas.local/preview/", html, "text/html", "UTF-8", null)
            },
        )
    }
}

/**
 * Handles one send: posts the user bubble, sets busy, then in the given scope routes the text to a
 * blocked-mutation reply, local file search, the phone commander or the streaming chat API; busy
 * is cleared in finally on every path.
 */
private fun sendMessage(
    scope: CoroutineScope,
    busy: Boolean,
    input: MutableState<String>,
    atlasApi: AtlasApi,
    context: Context,
    phoneCommander: PhoneCommander,
    settingsStore: SettingsStore,
    profileId: MutableState<String>,
    text: String,
) {
    val trimmed = text.trim()
    // Blank text or a busy session returns without clearing the input, so the draft stays in the
    // field.
    if (trimmed.isBlank() || busy) return
    // The user bubble, the cleared input and the busy flag are all set before the coroutine
    // starts, so the thinking row can show at once.
    ChatSessionHolder.add(ChatMessage(fromUser = true, text = trimmed))
    input.value = ""
    ChatSessionHolder.setBusy(true)
    scope.launch {
        try {
            atlasApi.clientLog("utterance", trimmed, source = "chat")
            // Order matters: the mutation check runs before the search check, so text that matches
            // both gets the blocked reply.
            when {
                DeviceFileSearch.isMutationRequest(trimmed) -> {
                    val reply = DeviceFileSearch.mutationBlockedReply()
                    ChatSessionHolder.add(ChatMessage(fromUser = false, text = reply))
                    atlasApi.clientLog("chat_reply", trimmed, reply)
                }

                DeviceFileSearch.isSearchRequest(trimmed) -> {
                    val local = DeviceFileSearch.search(context, trimmed)
                    ChatSessionHolder.add(ChatMessage(fromUser = false, text = local.body))
                    atlasApi.clientLog("chat_reply", trimmed, local.body)
                }

                // Phone-control phrases go to the on-device commander instead of the chat model.
                Regex(
                    "(?i)\\b(open your eyes|close your eyes|open eyes|close eyes|open maps|navigate to|directions to|open (whatsapp|chrome|settings|camera|maps)|launch |on my phone|tap |click )",
                ).containsMatchIn(trimmed) -> {
                    val planned = phoneCommander.handleUtterance(trimmed, allowEyesChange = false)
                    // An ETA left running by the commander is finished so the thinking row does
                    // not keep a stale bar.
                    if (EyesController.answerEta.value != null) EyesController.finishAnswerEta()
                    ChatSessionHolder.add(ChatMessage(fromUser = false, text = planned.reply))
                    atlasApi.clientLog("chat_reply", trimmed, planned.reply)
                }

                else -> {
                    // The snapshot already holds the user message just added; of its last 12
                    // entries, system lines are dropped, so 12 messages with 2 system lines send
                    // 10, each cut to 1500 characters.
                    val history = JSONArray().apply {
                        ChatSessionHolder.snapshot().takeLast(12).forEach { msg ->
                            if (msg.isSystem) return@forEach
                            put(
                                JSONObject()
                                    .put("role", if (msg.fromUser) "user" else "assistant")
                                    .put("content", msg.text.take(1500)),
                            )
                        }
                    }
                    // The ETA starts before the empty bubble is added, so it covers the whole wait
                    // for the first chunk.
                    EyesController.beginAnswerEta()
                    // Chunks fill this empty bubble through collectStreamChunks, and
                    // finalizeLastAssistant later gives it its final text.
                    ChatSessionHolder.add(
                        ChatMessage(
                            fromUser = false,
                            text = "",
                            streaming = true,
                        ),
                    )
                    val acc = StringBuilder()
                    // A thrown exception clears the ETA rather than finishing it, replaces the
                    // bubble with a warning and returns; finally still resets busy.
                    val res = try {
                        atlasApi.neuralSayStream(
                            message = trimmed,
                            history = history,
                            channel = "chat",
                            profileId = profileId.value,
                            onChunk = collectStreamChunks(acc),
                        )
                    } catch (e: Exception) {
                        EyesController.clearAnswerEta()
                        ChatSessionHolder.finalizeLastAssistant("⚠ ${e.message ?: "Chat failed"}")
                        atlasApi.clientLog("error", trimmed, error = e.message ?: e.javaClass.simpleName)
                        return@launch
                    }
                    EyesController.finishAnswerEta()
                    when (res) {
                        is ApiResult.Error -> {
                            ChatSessionHolder.finalizeLastAssistant("⚠ ${res.message}")
                            atlasApi.clientLog("error", trimmed, error = res.message)
                        }
                        is ApiResult.Success -> {
                            // Falls back from the parsed json to parsing the raw body and then to
                            // an empty object, so ChatJson.response always gets an object.
                            val json = res.json ?: runCatching { JSONObject(res.body) }.getOrNull() ?: JSONObject()
                            val parsed = ChatJson.response(json)
                            // Prefers the parsed reply, then the streamed text, then a fixed retry
                            // line, so the bubble never ends up empty.
                            val reply = parsed.reply.ifBlank { acc.toString() }.ifBlank { "I'm here — try that again?" }
                            ChatSessionHolder.finalizeLastAssistant(
                                text = reply,
                                researched = parsed.researched,
                                sources = parsed.sources,
                                websitePreview = parsed.websitePreview,
                            )
                            // A returned job id starts progress tracking and is saved so the build
                            // resumes after a restart; a blank kind defaults to "android".
                            if (parsed.buildJobId.isNotBlank()) {
                                val jobId = parsed.buildJobId
                                val kind = parsed.buildKind.ifBlank { "android" }
                                BuildProgressStore.start(jobId, kind, atlasApi)
                                settingsStore.saveActiveBuild(jobId, kind, profileId.value)
                            }
                            // Published after the bubble is final, so the preview matches the
                            // message that links to it.
                            publishChatPreview(parsed)
                            atlasApi.clientLog("chat_reply", trimmed, reply)
                        }
                    }
                }
            }
        } finally {
            // Runs on every path, including the early return after an exception.
            ChatSessionHolder.setBusy(false)
        }
    }
}

// The index keeps keys unique; the role keeps a row's key when the streaming bubble changes text.
private fun messageStableKey(index: Int, message: ChatMessage): Any =
    "msg-$index-${if (message.fromUser) "user" else "atlas"}"

/**
 * Counts as at the bottom when the last item is even partly visible, and also when nothing is laid
 * out, so an empty list sticks to the bottom.
 */
private fun LazyListState.isAtBottom(): Boolean {
    val last = layoutInfo.visibleItemsInfo.lastOrNull() ?: return true
    // With 7 items, a last visible index of 6 gives true and 5 gives false.
    return last.index >= layoutInfo.totalItemsCount - 1
}

/**
 * Wraps the live build card so the list item has its own composable.
 */
@Composable
private fun LiveBuildProgressItem(atlasApi: AtlasApi) {
    LiveBuildProgressCard(atlasApi = atlasApi)
}

/**
 * Placeholder while an answer is pending; the bar appears only when an ETA fraction exists.
 */
@Composable
private fun ThinkingRow(eta: Float?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Atlas is thinking…", color = atlasTextDim, style = MaterialTheme.typography.labelMedium)
        if (eta != null) {
            // The lambda reads eta, so the bar follows each new value from
            // EyesController.answerEta.
            LinearProgressIndicator(
                progress = { eta },
                modifier = Modifier.fillMaxWidth(),
                color = atlasCyan,
                trackColor = Color(0x3344D7FF),
            )
        }
    }
}

@Composable
private fun InputPlaceholder() {
    Text("Message Atlas…", color = atlasTextDim)
}

@Composable
private fun SendIcon() {
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send")
}

// Chunks are joined as the voice loop joins them, and the streaming bubble shows the text so far.
private fun collectStreamChunks(acc: StringBuilder): (String) -> Unit = { chunk ->
    if (acc.isNotEmpty() && !acc.endsWith(" ")) acc.append(' ')
    acc.append(chunk)
    ChatSessionHolder.updateStreaming(acc.toString())
}
