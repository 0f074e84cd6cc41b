/*
 * Holds the models, storage and send logic behind a tabbed chat whose replies come from
 * server-side jobs, plus the composables that draw its messages. Tabs and messages are snapshot
 * state, so edits made by sendPrompt's coroutine show up in the UI directly. Every save goes
 * through persist, which writes only after the caller marks the tabs hydrated, so loadTabs has to
 * run and its result be installed first. "thinking" rows are live placeholders, skipped both when
 * saving and when loading. busy, busyTabId and activeJobId are shared flags that allow one send at
 * a time.
 */
package com.qualevel.neural.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * jobId is optional and defaults to null; other fields are required.
 */
data class AgyChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val jobId: String? = null,
)

/**
 * conversationId and continueChat are passed to createAntigravityJob with every prompt.
 * continueChat becomes true once a job has been created for the tab.
 */
class AgyChatTab(
    val id: String,
    title: String,
    val conversationId: String,
    continueChat: Boolean = false,
    val messages: SnapshotStateList<AgyChatMessage> = mutableStateListOf(),
) {
    /**
     * Title and continueChat are snapshot state so edits recompose; messages is already a
     * SnapshotStateList.
     */
    var title by mutableStateOf(title)
    var continueChat by mutableStateOf(continueChat)
}

/**
 * One JSON file under filesDir holds every tab and the active tab id. loadTabs reads it and
 * saveTabs rewrites it whole.
 */
private const val TabsFileName = "agy_chat_tabs.json"

/**
 * A fixed list of entries, each a short label followed by a longer prompt text, kept in this
 * order.
 */
internal val PreloadCommands = listOf(
    PreloadCommand(
        "Health check",
        "Check Atlas Omni health, Tailscale Funnel, atlas-server/voice/https containers, and Hermes. Report what is up and what is broken.",
    ),
    PreloadCommand(
        "Fix latest error",
        "Inspect recent Atlas logs and client errors, fix the highest-priority bug on the server, then verify with /api/health/ping.",
    ),
    PreloadCommand(
        "Neural UI polish",
        "Review atlas-web/omni/neural-ui.html and improve the main chat/command UX without breaking auth or voice. Summarize changes.",
    ),
    PreloadCommand(
        "Classic UI polish",
        "Review atlas-web/omni/index.html Classic Atlas UX and fix any obvious broken chat/agent flows. Summarize changes.",
    ),
    PreloadCommand(
        "Android crash hunt",
        "Review Atlas Neural Android client logs and code for crashes (URL/host and auth). Propose and apply a safe fix if clear.",
    ),
    PreloadCommand(
        "Restart stack",
        "Safely recreate atlas-server with ATLAS_SKIP_CORE_BUILD=1 if needed, verify /api/health/ping and /neural, report results.",
    ),
    PreloadCommand(
        "Ship APK",
        "If Android changes are pending, bump patch version, run publish + promote scripts, and stage the APK for WhatsApp outbound.",
    ),
    PreloadCommand(
        "WhatsApp bridge",
        "Check Hermes :3000, cursor-agent-web :3200, and atlas-whatsapp-bridge. Fix if unhealthy and report status.",
    ),
    PreloadCommand(
        "Tailscale Funnel",
        "Verify Tailscale Funnel is on for atlas-server.example → localhost:9443 and that public /api/health/ping works.",
    ),
    PreloadCommand(
        "Backup status",
        "Check hourly/golden Atlas backup freshness and ZFS pool health for M.2pool and all412me. Report clearly.",
    ),
    PreloadCommand(
        "Ollama/GPU",
        "Check Ollama and GPU status for the Atlas chat models. Report loaded models and any ROCm/GPU issues.",
    ),
    PreloadCommand(
        "Summarize pool",
        "Summarize what matters in /mnt/M.2pool for Atlas (omni, android, vault, releases, scripts). Keep it concise.",
    ),
    PreloadCommand(
        "Handbook sync",
        "Update atlas-vault/07-SYSTEM/ATLAS-SERVER-HANDBOOK.md for any current Antigravity/Neural/Android drift. No secrets.",
    ),
    PreloadCommand(
        "Plan next feature",
        "Based on the Atlas handbook and current stack, propose the next 3 highest-value features for Morgan and why.",
    ),
    PreloadCommand(
        "Security glance",
        "Owner-safe security glance: Funnel exposure, auth boundaries, and any obvious misconfig. Do not print secrets.",
    ),
    PreloadCommand(
        "Antigravity status",
        "Confirm agy CLI auth, worker :9877 health, and that /api/antigravity/status works through Omni. Report versions.",
    ),
)

/**
 * Colour palette for the chat views. Several colours take a copy with alpha below 1 so the
 * background behind them shows through.
 */
private val CursorBg = Color.Transparent
private val CursorPanel = Color(0xFF14171C).copy(alpha = 0.55f)
private val CursorUserBubble = Color(0xFF2A2D34).copy(alpha = 0.72f)
private val CursorBorder = Color(0xFF2C313A).copy(alpha = 0.8f)
private val CursorAccent = Color(0xFF88C0FF)
private val CursorText = Color(0xFFE6E8EB)
private val CursorDim = Color(0xFF9AA3AF)
private val CursorCodeBg = Color(0xFF0F1218).copy(alpha = 0.62f)
private val CursorChip = Color(0xFF1B212B).copy(alpha = 0.62f)
private val CursorTabActive = Color(0xFF1E2633).copy(alpha = 0.75f)

/**
 * Tab id and conversationId are separate UUIDs, so a tab's identity and its conversation are
 * independent.
 */
internal fun newTab(title: String = "Chat"): AgyChatTab = AgyChatTab(
    id = UUID.randomUUID().toString(),
    title = title,
    conversationId = UUID.randomUUID().toString(),
)

/**
 * Returns the restored tabs together with an active id that is always one of them. Any exception
 * while reading or parsing, such as malformed JSON, gives the same single "Chat 1" tab as a first
 * launch instead of reaching the caller, and the next saveTabs replaces the file.
 */
internal fun loadTabs(context: Context): Pair<List<AgyChatTab>, String> {
    val f = File(context.filesDir, TabsFileName)
    // No file yet means first launch: one "Chat 1" tab that is also active.
    if (!f.isFile) {
        val first = newTab("Chat 1")
        return listOf(first) to first.id
    }
    return try {
        val root = JSONObject(f.readText())
        // A missing tabs array reads as empty, which ends in the single fresh tab below.
        val arr = root.optJSONArray("tabs") ?: JSONArray()
        val tabs = buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // load.
                val o = arr.optJSONObject(i) ?: continue
                val msgs = mutableStateListOf<AgyChatMessage>().apply {
                    val ma = o.optJSONArray("messages") ?: JSONArray()
                    for (j in 0 until ma.length()) {
                        val m = ma.optJSONObject(j) ?: continue
                        // Transient "thinking" entries are never restored
                        if (m.optString("role") == "thinking") continue
                        // Missing fields get defaults. A blank id becomes "m-<index>-<nanoTime>"
                        // so restored messages keep distinct ids, and a blank role becomes
                        // assistant. A blank jobId becomes null, the reverse of saveTabs writing
                        // null as an empty string.
                        add(
                            AgyChatMessage(
                                id = m.optString("id").ifBlank { "m-$j-${System.nanoTime()}" },
                                role = m.optString("role").ifBlank { "assistant" },
                                text = m.optString("text"),
                                jobId = m.optString("jobId").ifBlank { null },
                            ),
                        )
                    }
                }
                // A blank tab id or conversationId is replaced with a fresh UUID, so the tab still
                // loads but with a new conversation id. continueChat defaults to false.
                add(
                    AgyChatTab(
                        id = o.optString("id").ifBlank { UUID.randomUUID().toString() },
                        title = o.optString("title").ifBlank { "Chat" },
                        conversationId = o.optString("conversationId").ifBlank { UUID.randomUUID().toString() },
                        continueChat = o.optBoolean("continueChat", false),
                        messages = msgs,
                    ),
                )
            }
        }
        // A file with no usable tab entries still yields one tab, so the result list is never
        // empty.
        if (tabs.isEmpty()) {
            val first = newTab("Chat 1")
            listOf(first) to first.id
        } else {
            val active = root.optString("activeTabId")
            // A stored active id that matches no restored tab (deleted, blank or rewritten by a
            // fresh UUID below) falls back to the first tab, so the caller always gets an id
            // present in the list.
            val activeId = if (tabs.any { it.id == active }) active else tabs.first().id
            tabs to activeId
        }
    } catch (_: Exception) {
        val first = newTab("Chat 1")
        listOf(first) to first.id
    }
}

/**
 * Writes the tabs in list order, each with its messages. A null jobId is stored as an empty
 * string, which loadTabs turns back into null.
 */
private fun saveTabs(context: Context, tabs: List<AgyChatTab>, activeTabId: String) {
    val root = JSONObject().put("activeTabId", activeTabId)
    val arr = JSONArray()
    tabs.forEach { tab ->
        val msgs = JSONArray()
        // Matches the skip on load: "thinking" messages are never written, so they cannot outlive
        // the session.
        tab.messages.filter { it.role != "thinking" }.forEach { m ->
            msgs.put(
                JSONObject()
                    .put("id", m.id)
                    .put("role", m.role)
                    .put("text", m.text)
                    .put("jobId", m.jobId ?: ""),
            )
        }
        arr.put(
            JSONObject()
                .put("id", tab.id)
                .put("title", tab.title)
                .put("conversationId", tab.conversationId)
                .put("continueChat", tab.continueChat)
                .put("messages", msgs),
        )
    }
    root.put("tabs", arr)
    // Replaces the whole file on each call; IO errors from writeText are not caught here and reach
    // the caller.
    File(context.filesDir, TabsFileName).writeText(root.toString())
}

/**
 * sendPrompt calls this after adding the prompt, after a failed job creation and after the final
 * reply. It always passes the full tab list, not just the tab that changed.
 */
internal fun persist(
    tabs: MutableList<AgyChatTab>,
    context: Context,
    hydrated: MutableState<Boolean>,
    activeTabId: MutableState<String>,
) {
    // Never saves before hydration or with no tabs, so a blank starting state cannot overwrite
    // stored tabs.
    if (!hydrated.value || tabs.isEmpty()) return
    // toList passes a snapshot, unaffected by later edits to tabs.
    saveTabs(context, tabs.toList(), activeTabId.value)
}

/**
 * The last index is read after the delay, so messages added during the wait are still reached. A
 * null or empty list scrolls nowhere. Each call launches its own coroutine on scope.
 */
internal fun scrollToEnd(scope: CoroutineScope, messages: MutableList<AgyChatMessage>?, listState: LazyListState) {
    scope.launch {
        // Short wait before scrolling to the last message.
        delay(40)
        if (!messages.isNullOrEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
}

/**
 * The welcome id is fixed per tab as "welcome-<tab id>". It is an assistant message that saveTabs
 * keeps, so a restored tab is not empty and gets no second welcome.
 */
internal fun AgyChatTab.ensureWelcome(readyText: String) {
    // Only an empty tab gets the welcome, so it is added at most once.
    if (messages.isNotEmpty()) return
    messages.add(
        AgyChatMessage(
            "welcome-$id",
            "assistant",
            readyText,
        ),
    )
}

/**
 * Sends a prompt, records the chat messages, polls the server job until it ends,
 * and persists the result.
 */
internal fun sendPrompt(
    activeTab: AgyChatTab?,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    busyTabId: MutableState<String?>,
    input: MutableState<String>,
    tabsEpoch: MutableState<Int>,
    tabs: SnapshotStateList<AgyChatTab>,
    context: Context,
    hydrated: MutableState<Boolean>,
    activeTabId: MutableState<String>,
    messages: SnapshotStateList<AgyChatMessage>?,
    listState: LazyListState,
    atlasApi: AtlasApi,
    activeJobId: MutableState<String?>,
    raw: String,
) {
    // A missing tab, text that is blank after trimming, or a send already in progress returns at
    // once and leaves the input untouched.
    val text = raw.trim()
    val tab = activeTab ?: return
    if (text.isEmpty() || busy.value) return
    // Busy and its tab id are set before the coroutine starts, so a second send returns at the
    // check above, and the poll loop can see when either is cleared or changed.
    busy.value = true
    busyTabId.value = tab.id
    input.value = ""
    // Ids use the current milliseconds with distinct prefixes ("u-", "t-", "e-", "a-"), so a user
    // row and its thinking row made in the same millisecond still differ.
    val userId = "u-${System.currentTimeMillis()}"
    tab.messages.add(AgyChatMessage(userId, "user", text))
    // Only default titles ("Chat" or "Chat …") are replaced, using the first 28 characters of the
    // prompt.
    if (tab.title == "Chat" || tab.title.startsWith("Chat ")) {
        // Example: the prompt "Check the backup status of all pools" gives the title "Check the
        // backup status of a". A prompt that itself starts with "Chat " leaves the title
        // replaceable on the next send.
        tab.title = text.take(28).ifBlank { tab.title }
        // The epoch is bumped so that views of the tab list pick up the new title.
        tabsEpoch.value = tabsEpoch.value + 1
    }
    val thinkingId = "t-${System.currentTimeMillis()}"
    // The poll loop rewrites this placeholder's text, and the placeholder is removed when the job
    // ends.
    tab.messages.add(AgyChatMessage(thinkingId, "thinking", "Working on the server…"))
    // Saved before the request, so the prompt and any new title are stored even while the job is
    // still running. The thinking row is filtered out of the file.
    persist(tabs, context, hydrated, activeTabId)
    scrollToEnd(scope, messages, listState)
    // The coroutine works on tab.messages rather than messages, so the reply lands in the tab that
    // sent it even if another tab is shown by then.
    scope.launch {
        fun streamFilter(jobId: String): (AgyChatMessage) -> Boolean = {
            it.id == "stream-$jobId"
        }
        // Both values are read before the first suspension, so the request uses the tab's state as
        // it was when the prompt was sent.
        val conv = tab.conversationId
        val continueNow = tab.continueChat
        val created =
            atlasApi.createAntigravityJob(
                text,
                1200,
                true,
                continueNow,
                conv,
                "atlas",
            )
        // A failed job creation replaces the thinking row with a system message holding the error
        // and releases the busy slot, so the user can send again.
        if (created is ApiResult.Error) {
            tab.messages.removeAll { it.id == thinkingId }
            tab.messages.add(AgyChatMessage("e-${System.currentTimeMillis()}", "system", created.message))
            busy.value = false
            busyTabId.value = null
            persist(tabs, context, hydrated, activeTabId)
            scrollToEnd(scope, messages, listState)
            return@launch
        }
        if (created !is ApiResult.Success) return@launch
        val job = created.json
        // A success with no JSON or no id gives a blank jobId. That skips polling and ends with
        // the system message "No job id returned".
        val jobId = job?.optString("id").orEmpty()
        // Holds the job id for the whole poll. It is set even when the id is blank, and it is
        // cleared after the loop.
        activeJobId.value = jobId
        // After the first job is created, later prompts on this tab send continueNow as true.
        tab.continueChat = true
        var finalText = ""
        var failed = false
        if (jobId.isBlank()) {
            finalText = "No job id returned"
            failed = true
        } else {
            var attempt = 0
            while (true) {
                // Each poll is followed by a 1000 ms delay, so 400 attempts give up after about
                // 400 s plus request time.
                if (attempt >= 400) {
                    finalText = "Timed out waiting for Atlas AI"
                    failed = true
                    break
                }
                // Clearing busy elsewhere stops the loop here; the job is not polled again.
                if (!busy.value) {
                    finalText = "Cancelled"
                    failed = true
                    break
                }
                // Another tab taking the busy slot also counts as a cancel for this job.
                if (busyTabId.value != tab.id) {
                    finalText = "Cancelled"
                    failed = true
                    break
                }
                // Only an Error result ends the loop at once. A Success without a terminal status
                // waits one second and polls again.
                val poll = atlasApi.antigravityJob(jobId)
                if (poll is ApiResult.Error) {
                    finalText = poll.message
                    failed = true
                    break
                }
                if (poll is ApiResult.Success) {
                    // A success with no body is read as empty JSON, so status is blank and the
                    // placeholder reads "Working…".
                    val j = poll.json ?: JSONObject()
                    val status = j.optString("status", "")
                    val progress = j.optString("progress")
                    val partial = j.optString("partial_result")
                    // The first non-blank field wins: result, then stdout, error, stderr, and
                    // finally partial_result.
                    val out =
                        j.optString("result").ifBlank { j.optString("stdout") }
                            .ifBlank { j.optString("error") }
                            .ifBlank { j.optString("stderr") }
                            .ifBlank { partial }
                    val thinkIdx = tab.messages.indexOfFirst { it.id == thinkingId }
                    if (thinkIdx >= 0) {
                        // The first true case wins. Any progress string beats the status, so
                        // {"status":"running","progress":"step 2"} shows "step 2" even when a
                        // partial result is present.
                        val friendly = when {
                            progress.isNotBlank() -> progress
                            status == "queued" -> "Queued on Atlas AI…"
                            status == "running" && partial.isNotBlank() -> "Atlas AI is writing…"
                            status == "running" -> "Atlas AI is working on the server…"
                            status in listOf("succeeded", "failed", "cancelled") -> "Finishing…"
                            else -> "Working…"
                        }
                        // Rows are replaced with copies because AgyChatMessage is immutable.
                        // Assigning into the SnapshotStateList is what makes the row redraw.
                        tab.messages[thinkIdx] =
                            tab.messages[thinkIdx].copy(text = friendly)
                    }
                    // There is at most one streaming message per job, with id "stream-<jobId>". It
                    // is updated in place, not appended again.
                    if (status == "running" && partial.isNotBlank()) {
                        val streamId = "stream-$jobId"
                        val streamIdx = tab.messages.indexOfFirst { it.id == streamId }
                        if (streamIdx >= 0) {
                            // Each poll replaces the stream row's text with the latest
                            // partial_result instead of appending to it.
                            tab.messages[streamIdx] = tab.messages[streamIdx].copy(text = partial)
                        } else {
                            // The stream row has the assistant role and the job id, so it draws
                            // like a reply while the job is still running.
                            tab.messages.add(AgyChatMessage(streamId, "assistant", partial, jobId))
                        }
                        // Scroll only while this tab is shown, since messages belongs to the
                        // visible tab.
                        if (activeTabId.value == tab.id) scrollToEnd(scope, messages, listState)
                    }
                    if (status in listOf("succeeded", "failed", "cancelled")) {
                        // The streamed draft is dropped on a terminal status, because the final
                        // reply replaces it.
                        tab.messages.removeAll(streamFilter(jobId))
                        // With no output, a succeeded job shows "(no text output)" and the others
                        // show "Job failed" or "Job cancelled". Any status except succeeded marks
                        // the reply as failed.
                        finalText = out.ifBlank { if (status == "succeeded") "(no text output)" else "Job $status" }
                        failed = status != "succeeded"
                        break
                    }
                }
                delay(1000)
                attempt++
            }
        }
        // The thinking row is removed on every path, including a blank job id, a timeout and a
        // cancel.
        tab.messages.removeAll { it.id == thinkingId }
        // A reply is added unless the job failed with no text, for example an error result with a
        // blank message.
        if (finalText.isNotBlank() || !failed) {
            val replyText = finalText.ifBlank { "(empty response)" }
            // Failed outcomes such as "Cancelled" or an error string get the system role. The job
            // id stays on the message, as an empty string when none was returned.
            val replyMsg =
                AgyChatMessage(
                    "a-${System.currentTimeMillis()}",
                    if (failed) "system" else "assistant",
                    replyText,
                    jobId,
                )
            tab.messages.add(replyMsg)
        }
        // The job id, busy flag and busy tab are cleared on every path that leaves the loop.
        activeJobId.value = null
        busy.value = false
        busyTabId.value = null
        persist(tabs, context, hydrated, activeTabId)
        if (activeTabId.value == tab.id) scrollToEnd(scope, messages, listState)
    }
}

// Renders one chat message row, choosing a layout by the message role.
@Composable
internal fun AgyMessageRow(message: AgyChatMessage) {
    // Roles are matched as exact, case-sensitive strings. Any role not listed here, including an
    // unknown or misspelled one, falls through to the assistant layout below.
    when (message.role) {
        "system" -> {
            // sendPrompt posts errors, cancels and failed job results with this role, and they are
            // drawn here as a full-width tinted block.
            Text(
                text = message.text,
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFFFB4A8),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF2A1717))
                    .padding(12.dp),
            )
        }
        "user" -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                SelectionContainer {
                    // The width is capped at 340dp so long messages wrap inside the bubble, and
                    // the row's End arrangement keeps short ones right-aligned.
                    Text(
                        text = message.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = CursorText,
                        modifier = Modifier
                            .widthIn(max = 340.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(CursorUserBubble)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                }
            }
        }
        "thinking" -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner has no progress value, so it keeps spinning for as long as the
                // thinking row stays in the list.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = CursorAccent,
                )
                Spacer(Modifier.width(10.dp))
                // Shows the status line that the poll loop rewrites, such as "Queued on Atlas
                // AI…".
                Text(
                    text = message.text,
                    style = MaterialTheme.typography.bodySmall,
                    color = CursorDim,
                )
            }
        }
        else -> {
            // Assistant message: no bubble, a label above the styled text.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This label is fixed text and is the same for every non-user, non-system role.
                Text(
                    text = "Atlas AI",
                    style = MaterialTheme.typography.labelMedium,
                    color = CursorAccent,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                // Only user and assistant text sits in a SelectionContainer, so those messages can
                // be selected and copied. System and thinking text cannot.
                SelectionContainer {
                    CursorStyledText(text = message.text)
                }
            }
        }
    }
}

/**
 * Draws the blocks from splitMarkdownish in order, 8dp apart: code blocks in small monospace on a
 * bordered panel, plain blocks as body text. No other markdown, such as bold or lists, is
 * interpreted.
 */
@Composable
private fun CursorStyledText(text: String) {
    // Keyed on text, so parsing reruns only when the text changes.
    val blocks = remember(text) { splitMarkdownish(text) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        blocks.forEach { block ->
            if (block.isCode) {
                Text(
                    text = block.content,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(CursorCodeBg)
                        .border(1.dp, CursorBorder, RoundedCornerShape(10.dp))
                        .padding(12.dp),
                    color = Color(0xFFD7DCE4),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 17.sp
                )
            } else {
                Text(
                    text = block.content,
                    color = CursorText,
                    style = MaterialTheme.typography.bodyMedium,
                    lineHeight = 21.sp
                )
            }
        }
    }
}

/** Splits text into plain-text and ``` fenced code blocks; an unclosed fence runs to the end. */
private fun splitMarkdownish(text: String): List<TextBlock> {
    // Blocks are collected in text order, and each keeps its text minus trailing whitespace.
    val out = mutableListOf<TextBlock>()
    // Matches an opening fence with an optional language tag of letters, digits, _, + or - and one
    // optional newline, so the tag never appears in the code content.
    val fence = Regex("```(?:[a-zA-Z0-9_+-]*)\\n?")
    var remaining = text
    while (remaining.isNotEmpty()) {
        // The search starts at the beginning of the text still left, so each pass handles one
        // fence pair and the text before it.
        val start = fence.find(remaining)
        if (start == null) {
            out += TextBlock(remaining.trimEnd(), false)
            break
        }
        val before = remaining.substring(0, start.range.first).trimEnd()
        // Whitespace-only text between fences adds no block.
        if (before.isNotBlank()) out += TextBlock(before, false)
        val afterOpen = remaining.substring(start.range.last + 1)
        // Example of an unclosed fence: "see ```py\nprint(1)" gives plain "see" and code
        // "print(1)", because no closing ``` is found.
        val endIdx = afterOpen.indexOf("```")
        if (endIdx < 0) {
            out += TextBlock(afterOpen.trimEnd(), true)
            break
        } else {
            // Parsing continues three characters after the start of the closing fence, which is
            // just past the ```.
            out += TextBlock(afterOpen.substring(0, endIdx).trimEnd(), true)
            // Drops the newlines right after a closing fence so the next plain block does not
            // start blank.
            remaining = afterOpen.substring(endIdx + 3).trimStart('\n')
        }
    }
    // Only empty input leaves the list empty, because every other pass adds a block; it then
    // yields one plain block. For example, "a```kt\nx```b" gives plain "a", code "x", plain "b".
    return out.ifEmpty { listOf(TextBlock(text, false)) }
}
