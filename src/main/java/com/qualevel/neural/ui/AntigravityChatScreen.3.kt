package com.qualevel.neural.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Members used here that are declared elsewhere in this file:
// fun readBusy(busy: MutableState<Boolean>): Boolean
// fun writeBusy(busy: MutableState<Boolean>, value: Boolean)
// fun writeBusyTabId(state: MutableState<String?>, value: String?)
// fun writeInput(input: MutableState<String>, value: String)
// fun readBusyTabId(state: MutableState<String?>): String?
// fun readActiveTabId(state: MutableState<String>): String
// fun readTabsEpoch(state: MutableState<Int>): Int
// fun writeTabsEpoch(state: MutableState<Int>, value: Int)
// fun writeActiveJobId(state: MutableState<String?>, value: String?)
// fun persist(tabs: SnapshotStateList<AgyChatTab>, context: Context, hydrated: MutableState<Boolean>, activeTabId: MutableState<String>)
// fun scrollToEnd(scope: CoroutineScope, messages: SnapshotStateList<AgyChatMessage>, listState: LazyListState)

/**
 * Sends a prompt, records the chat messages, polls the server job until it ends,
 * and persists the result.
 */
private fun sendPrompt(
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
    messages: SnapshotStateList<AgyChatMessage>,
    listState: LazyListState,
    atlasApi: AtlasApi,
    activeJobId: MutableState<String?>,
    raw: String,
) {
    val text = raw.trim()
    val tab = activeTab ?: return
    if (text.isEmpty() || readBusy(busy)) return
    // Busy and its tab id are set before the coroutine starts, so a second send returns at the
    // check above, and the poll loop can see when either is cleared or changed.
    writeBusy(busy, true)
    writeBusyTabId(busyTabId, tab.id)
    writeInput(input, "")
    val userId = "u-${System.currentTimeMillis()}"
    tab.messages.add(AgyChatMessage(userId, "user", text))
    // Only default titles ("Chat" or "Chat …") are replaced, using the first 28 characters of the
    // prompt.
    if (tab.title == "Chat" || tab.title.startsWith("Chat ")) {
        tab.title = text.take(28).ifBlank { tab.title }
        // The epoch is bumped so that views of the tab list pick up the new title.
        writeTabsEpoch(tabsEpoch, readTabsEpoch(tabsEpoch) + 1)
    }
    val thinkingId = "t-${System.currentTimeMillis()}"
    tab.messages.add(AgyChatMessage(thinkingId, "thinking", "Working on the server…"))
    persist(tabs, context, hydrated, activeTabId)
    scrollToEnd(scope, messages, listState)
    scope.launch {
        fun streamFilter(jobId: String): (AgyChatMessage) -> Boolean = {
            it.id == "stream-$jobId"
        }
        val conv = tab.conversationId
        val continueNow = tab.continueChat
        val created =
            atlasApi.createAntigravityJob(
                text,
                1200,
                true,
                continueNow && conv.isBlank(),
                conv,
                "atlas",
            )
        if (created is ApiResult.Error) {
            tab.messages.removeAll { it.id == thinkingId }
            tab.messages.add(AgyChatMessage("e-${System.currentTimeMillis()}", "system", created.message))
            writeBusy(busy, false)
            writeBusyTabId(busyTabId, null)
            persist(tabs, context, hydrated, activeTabId)
            scrollToEnd(scope, messages, listState)
            return@launch
        }
        if (created !is ApiResult.Success) return@launch
        val job = created.json
        val jobId = job?.optString("id").orEmpty()
        writeActiveJobId(activeJobId, jobId)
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
                if (!readBusy(busy)) {
                    finalText = "Cancelled"
                    failed = true
                    break
                }
                // Another tab taking the busy slot also counts as a cancel for this job.
                if (readBusyTabId(busyTabId) != tab.id) {
                    finalText = "Cancelled"
                    failed = true
                    break
                }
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
                        val friendly = when {
                            progress.isNotBlank() -> progress
                            status == "queued" -> "Queued on Atlas AI…"
                            status == "running" && partial.isNotBlank() -> "Atlas AI is writing…"
                            status == "running" -> "Atlas AI is working on the server…"
                            status in listOf("succeeded", "failed", "cancelled") -> "Finishing…"
                            else -> "Working…"
                        }
                        tab.messages[thinkIdx] =
                            tab.messages[thinkIdx].copy(text = friendly)
                    }
                    // There is at most one streaming message per job, with id "stream-<jobId>". It
                    // is updated in place, not appended again.
                    if (status == "running" && partial.isNotBlank()) {
                        val streamId = "stream-$jobId"
                        val streamIdx = tab.messages.indexOfFirst { it.id == streamId }
                        if (streamIdx >= 0) {
                            tab.messages[streamIdx] = tab.messages[streamIdx].copy(text = partial)
                        } else {
                            tab.messages.add(AgyChatMessage(streamId, "assistant", partial, jobId))
                        }
                        // Scroll only while this tab is shown, since messages belongs to the
                        // visible tab.
                        if (readActiveTabId(activeTabId) == tab.id) scrollToEnd(scope, messages, listState)
                    }
                    if (status in listOf("succeeded", "failed", "cancelled")) {
                        // The streamed draft is dropped on a terminal status, because the final
                        // reply replaces it.
                        tab.messages.removeAll(streamFilter(jobId))
                        finalText = out.ifBlank { if (status == "succeeded") "(no text output)" else "Job $status" }
                        failed = status != "succeeded"
                        break
                    }
                }
                delay(1000)
                attempt++
            }
        }
        tab.messages.removeAll { it.id == thinkingId }
        // A reply is added unless the job failed with no text, for example an error result with a
        // blank message.
        if (finalText.isNotBlank() || !failed) {
            val replyText = finalText.ifBlank { "(empty response)" }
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
        writeActiveJobId(activeJobId, null)
        writeBusy(busy, false)
        writeBusyTabId(busyTabId, null)
        persist(tabs, context, hydrated, activeTabId)
        if (readActiveTabId(activeTabId) == tab.id) scrollToEnd(scope, messages, listState)
    }
}
