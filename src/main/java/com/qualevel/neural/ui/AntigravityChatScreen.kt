package com.qualevel.neural.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class AgyChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val jobId: String? = null,
)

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

private const val TabsFileName = "agy_chat_tabs.json"

private data class PreloadCommand(val label: String, val prompt: String)

private val PreloadCommands = listOf(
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
private fun newTab(title: String = "Chat"): AgyChatTab = AgyChatTab(
    id = UUID.randomUUID().toString(),
    title = title,
    conversationId = UUID.randomUUID().toString(),
)

private fun loadTabs(context: Context): Pair<List<AgyChatTab>, String> {
    val f = File(context.filesDir, TabsFileName)
    // No file yet means first launch: one "Chat 1" tab that is also active.
    if (!f.isFile) {
        val first = newTab("Chat 1")
        return listOf(first) to first.id
    }
    return try {
        val root = JSONObject(f.readText())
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
