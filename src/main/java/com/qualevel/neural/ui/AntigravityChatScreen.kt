/*
 * Shows a tabbed chat screen where each tab holds its own message list and talks to the server
 * through AtlasApi. On first composition it restores the saved tabs and the active tab id, then
 * asks the server for its status to build the header line and a welcome message for every tab.
 * Messages are sent from the text field or from the quick-command chips. Both routes go through
 * sendPrompt, which receives the shared state holders so it can update the busy flags, the input
 * and the tabs. While a request is busy, most controls are disabled and the send button becomes a
 * Stop button that cancels the server job. Tab state is persisted after each tab change and again
 * when the screen leaves composition.
 */
package com.qualevel.neural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import java.util.UUID
import kotlinx.coroutines.launch
import org.json.JSONObject

private val CursorBg = Color(0xFF141414)

/**
 * Background of the header and the tab strip, and of the input row.
 */
private val CursorPanel = Color(0xFF1A1A1A)

private val CursorBorder = Color(0xFF2A2A2A)

/**
 * Accent used for the focused field border, the cursor, the chip labels, the send icon and, at 55%
 * alpha, the border of the selected tab.
 */
private val CursorAccent = Color(0xFFBE3D2E)

private val CursorText = Color(0xFFE8E8E8)

private val CursorDim = Color(0xFF9A9A9A)

private val CursorChip = Color(0xFF242424)

private val CursorTabActive = Color(0xFF2E2E2E)

@Composable
fun AntigravityChatScreen(atlasApi: AtlasApi) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Snapshot list, so adding, removing or replacing a tab recomposes the tab strip and the
    // message list.
    val tabs = remember { mutableStateListOf<AgyChatTab>() }
    // Each value is kept as a holder plus a delegated var, because the holder objects are passed
    // to persist and sendPrompt so that code outside this composable reads and writes the same
    // state.
    val activeTabIdState = remember { mutableStateOf("") }
    var activeTabId by activeTabIdState
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // This code only reads the id, to cancel a running job; it is written only through the holder
    // given to sendPrompt.
    val activeJobIdState = remember { mutableStateOf<String?>(null) }
    var activeJobId by activeJobIdState
    // Names the tab whose request is running; while busy, that tab stays clickable and its close
    // icon is hidden.
    val busyTabIdState = remember { mutableStateOf<String?>(null) }
    var busyTabId by busyTabIdState
    // Shows the placeholder until the status call in the first effect replaces it with a summary
    // or an error message.
    var statusLine by remember { mutableStateOf("Connecting…") }
    // Becomes true only after the saved tabs have been loaded into the list; it is passed to every
    // persist call.
    val hydratedState = remember { mutableStateOf(false) }
    var hydrated by hydratedState
    // Counter incremented when Clear replaces a tab in place; the holder is also passed to
    // sendPrompt.
    val tabsEpochState = remember { mutableStateOf(0) }
    var tabsEpoch by tabsEpochState
    val listState = rememberLazyListState()

    // Read so a replaced tab triggers recomposition.
    tabsEpoch
    // Before loading, or after a stale id, activeTabId matches no tab, so the first tab is used;
    // with no tabs, activeTab and messages are null and the list shows nothing.
    val activeTab = tabs.firstOrNull { it.id == activeTabId } ?: tabs.firstOrNull()
    val messages = activeTab?.messages

    // Runs once when the screen enters composition, in this order: restore the tabs, mark them
    // hydrated, then make the network call, so saved chats show before the server answers.
    LaunchedEffect(Unit) {
        val (loadedTabs, loadedActive) = loadTabs(context)
        tabs.clear()
        tabs.addAll(loadedTabs)
        activeTabId = loadedActive
        hydrated = true

        val status = atlasApi.antigravityStatus()
        val welcome = when (status) {
            is ApiResult.Success -> {
                // A success with no body falls back to an empty object, so every opt call below
                // returns its default.
                val j = status.json ?: JSONObject()
                val ok = j.optBoolean("authenticated", false)
                // Prefers engine_default, then engine, then "atlas". For example, {"engine":"agy"}
                // gives "agy", and the status line then says Google agy; any other value shows
                // local Ollama.
                val engine = j.optString("engine_default", j.optString("engine", "atlas"))
                val atlas = j.optJSONObject("atlas")
                // Uses a non-blank atlas.model if present; otherwise the top-level model;
                // otherwise "atlas-core". For example, {"atlas":{"model":""},"model":"m1"} gives
                // "m1".
                val model = atlas?.optString("model")?.takeIf { it.isNotBlank() }
                    ?: j.optString("model", "atlas-core")
                statusLine = if (ok) {
                    "Atlas AI ready · $model · ${if (engine == "agy") "Google agy" else "local Ollama"}"
                } else {
                    // When the server is not authenticated, its atlas.detail text is shown if
                    // non-blank; otherwise a generic unavailable message.
                    j.optJSONObject("atlas")?.optString("detail")?.takeIf { it.isNotBlank() }
                        ?: "Atlas AI / Ollama unavailable on the server"
                }
                // The welcome text is the same in both cases except for the last line, which
                // depends on the authenticated flag.
                buildString {
                    appendLine("Atlas AI agent chat.")
                    appendLine("")
                    appendLine("Heavy work runs on your Atlas server (local Ollama) — not Google quota.")
                    appendLine("Ask me to inspect, plan, or help with Atlas work on the server.")
                    appendLine("Use tabs to keep chats; each tab continues its own conversation.")
                    appendLine("Use a chip below for a quick command, or type freely.")
                    appendLine("")
                    append(if (ok) "Ready when you are." else "Start Ollama / atlas-core on the server first.")
                }
            }
            is ApiResult.Error -> {
                // On an error, the same message becomes both the status line and the welcome text
                // given to every tab.
                statusLine = status.message
                status.message
            }
        }

        // Runs for every restored tab, then persists the result.
        tabs.forEach { tab -> tab.ensureWelcome(welcome) }
        persist(tabs, context, hydratedState, activeTabIdState)
        scrollToEnd(scope, messages, listState)
    }

    // Saves the tabs once more when the screen leaves composition, so a switch made since the last
    // persist call is kept.
    DisposableEffect(Unit) {
        onDispose { persist(tabs, context, hydratedState, activeTabIdState) }
    }

    // Keyed on the active tab and on its message count, so it runs on a tab switch and whenever a
    // message is added or removed.
    LaunchedEffect(activeTabId, messages?.size) {
        scrollToEnd(scope, messages, listState)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CursorBg)
            .navigationBarsPadding()
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(CursorPanel)
                .border(width = 1.dp, color = CursorBorder)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // Header with the server status line.
            Text(
                text = "Atlas AI",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = CursorText,
            )
            Text(
                text = statusLine,
                modifier = Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.bodySmall,
                color = CursorDim,
            )
        }

        // Session tabs under the header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CursorPanel)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Draws one chip per tab in list order; the strip scrolls horizontally when the chips
            // overflow.
            tabs.forEach { tab ->
                val selected = tab.id == activeTabId
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (selected) CursorTabActive else CursorChip)
                        .border(
                            width = 1.dp,
                            color = if (selected) CursorAccent.copy(alpha = 0.55f) else CursorBorder,
                            shape = RoundedCornerShape(10.dp),
                        )
                        .clickable(enabled = !busy || busyTabId == tab.id) {
                            // A click only switches tabs and saves; clicking the tab that is
                            // already active does nothing. While busy, only the busy tab accepts
                            // clicks.
                            if (tab.id != activeTabId) {
                                activeTabId = tab.id
                                persist(tabs, context, hydratedState, activeTabIdState)
                            }
                        }
                        .padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = tab.title,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (selected) CursorText else CursorDim,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 120.dp),
                    )
                    // The close icon needs at least two tabs, and it is hidden on the busy tab
                    // while a request runs.
                    if (tabs.size > 1 && (!busy || busyTabId != tab.id)) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Close tab",
                            tint = CursorDim,
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .size(16.dp)
                                .clickable {
                                    val wasActive = tab.id == activeTabId
                                    // The index is taken before removal so that the neighbour to
                                    // the left can be chosen. For example, closing active B in [A,
                                    // B, C] removes index 1 and selects tabs[0], which is A;
                                    // closing the first tab selects the new first tab.
                                    val index = tabs.indexOfFirst { it.id == tab.id }
                                    tabs.removeAll { it.id == tab.id }
                                    // If the list ever becomes empty, a new "Chat 1" tab is
                                    // created so that one tab always remains selectable.
                                    if (tabs.isEmpty()) {
                                        val fresh = newTab("Chat 1")
                                        tabs.add(fresh)
                                        activeTabId = fresh.id
                                    } else if (wasActive) {
                                        // Closing a tab that is not active leaves the selection
                                        // unchanged.
                                        activeTabId = tabs[(index - 1).coerceAtLeast(0)].id
                                    }
                                    persist(tabs, context, hydratedState, activeTabIdState)
                                },
                        )
                    }
                }
            }
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(CursorChip)
                    .border(1.dp, CursorBorder, RoundedCornerShape(10.dp))
                    .clickable(enabled = !busy) {
                        // The title number comes from the current count, so with two tabs the new
                        // one is "Chat 3"; after a close, a title can match an existing one.
                        val fresh = newTab("Chat ${tabs.size + 1}")
                        tabs.add(fresh)
                        activeTabId = fresh.id
                        // The new tab is selected before its welcome message is added, and the
                        // whole change is then persisted.
                        fresh.ensureWelcome("New Atlas AI tab. This chat has its own conversation on the server.")
                        persist(tabs, context, hydratedState, activeTabIdState)
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "New tab",
                    tint = CursorAccent,
                    modifier = Modifier.size(16.dp),
                )
            }
        }

        // Takes all the height left after the header, the tabs, the chips and the input row.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items are keyed by message id, so ids must be unique within a tab for the list to
            // keep each row's state.
            items(messages ?: emptyList(), key = { it.id }) { msg ->
                AgyMessageRow(msg)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Quick-command chips from PreloadCommands.
            PreloadCommands.forEach { cmd ->
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(CursorChip)
                        .border(1.dp, CursorBorder, RoundedCornerShape(999.dp))
                        .clickable(enabled = !busy) {
                            input = cmd.prompt
                            sendPrompt(
                                activeTab,
                                scope,
                                busyState,
                                busyTabIdState,
                                inputState,
                                tabsEpochState,
                                tabs,
                                context,
                                hydratedState,
                                activeTabIdState,
                                messages,
                                listState,
                                atlasApi,
                                activeJobIdState,
                                cmd.prompt,
                            )
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        text = cmd.label,
                        style = MaterialTheme.typography.labelMedium,
                        color = CursorAccent,
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CursorPanel)
                .border(width = 1.dp, color = CursorBorder)
                .padding(10.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Clear keeps the tab's id and title but builds a new AgyChatTab with a freshly
            // generated UUID, false and a single system message. It then swaps the new tab in at
            // the same index, so tab order and selection are unchanged. The epoch bump forces
            // recomposition even though the id is the same.
            IconButton(
                onClick = {
                    val tab = activeTab ?: return@IconButton
                    val idx = tabs.indexOfFirst { it.id == tab.id }
                    if (idx < 0) return@IconButton
                    val fresh = AgyChatTab(
                        tab.id,
                        tab.title,
                        UUID.randomUUID().toString(),
                        false,
                        mutableStateListOf(
                            AgyChatMessage(
                                "new-${System.currentTimeMillis()}",
                                "system",
                                "Chat cleared. Next message starts a fresh Atlas AI conversation in this tab.",
                            ),
                        ),
                    )
                    tabs.removeAt(idx)
                    tabs.add(idx, fresh)
                    activeTabId = fresh.id
                    tabsEpoch++
                    persist(tabs, context, hydratedState, activeTabIdState)
                },
                enabled = !busy,
            ) {
                // The whole button is disabled while busy, so a chat cannot be cleared during a
                // running request.
                Icon(Icons.Default.Delete, contentDescription = "Clear chat", tint = CursorDim)
            }
            // Disabled while busy; it grows from 48 to 140 dp and shows at most six lines before
            // scrolling.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp, max = 140.dp),
                enabled = !busy,
                maxLines = 6,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = CursorText,
                    unfocusedTextColor = CursorText,
                    focusedContainerColor = CursorBg,
                    unfocusedContainerColor = CursorBg,
                    cursorColor = CursorAccent,
                    focusedBorderColor = CursorAccent,
                    unfocusedBorderColor = CursorBorder,
                ),
                shape = RoundedCornerShape(16.dp),
            )
            Spacer(Modifier.width(6.dp))
            // The same button stops or sends depending on busy; its background and icon change
            // with that state.
            IconButton(
                onClick = {
                    if (busy) {
                        // The job id is read before the busy flags are cleared, because the UI is
                        // released at once, without waiting for the cancel call to finish.
                        val jobId = activeJobId
                        busy = false
                        busyTabId = null
                        // If no job id is known, Stop only resets the local busy state and sends
                        // no cancel request.
                        if (!jobId.isNullOrBlank()) {
                            scope.launch { atlasApi.antigravityCancel(jobId) }
                        }
                    } else {
                        // Sends the current field text, using the active tab and message list from
                        // this composition.
                        sendPrompt(
                            activeTab,
                            scope,
                            busyState,
                            busyTabIdState,
                            inputState,
                            tabsEpochState,
                            tabs,
                            context,
                            hydratedState,
                            activeTabIdState,
                            messages,
                            listState,
                            atlasApi,
                            activeJobIdState,
                            input,
                        )
                    }
                },
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(if (busy) Color(0xFF3A2222) else CursorAccent.copy(alpha = 0.2f)),
            ) {
                // Shows the Stop icon while busy and the Send icon otherwise, matching the branch
                // in onClick.
                if (busy) {
                    Icon(Icons.Default.Stop, contentDescription = "Stop", tint = Color(0xFFFF8A8A))
                } else {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = CursorAccent)
                }
            }
        }
    }
}
