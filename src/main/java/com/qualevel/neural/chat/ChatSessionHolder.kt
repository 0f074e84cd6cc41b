package com.qualevel.neural.chat

import com.qualevel.neural.data.ChatSource
import com.qualevel.neural.data.WebsitePreview
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The Chat tab's conversation for the life of the process, so an answer keeps streaming after the
 * user leaves the tab.
 */
object ChatSessionHolder {
    /** Sends run here, not in the Chat screen's scope, which ends when the user leaves the tab. */
    val scope = MainScope()

    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    var profileId: String = ""
    var historyLoadedFor: String? = null
    var greeted: Boolean = false

    fun replaceAll(messages: List<ChatMessage>) {
        _messages.value = messages
    }

    fun add(message: ChatMessage) {
        _messages.update { it + message }
    }

    fun setBusy(busy: Boolean) {
        _busy.value = busy
    }

    fun snapshot(): List<ChatMessage> = _messages.value

    /** Shows the text streamed so far in the streaming bubble. */
    fun updateStreaming(text: String) {
        _messages.update { list ->
            val index = list.indexOfLast { it.streaming }
            if (index < 0) list else list.toMutableList().also { it[index] = it[index].copy(text = text) }
        }
    }

    /** Turns the streaming bubble into the final answer, or adds the answer when there is none. */
    fun finalizeLastAssistant(
        text: String,
        researched: Boolean = false,
        sources: List<ChatSource> = emptyList(),
        websitePreview: WebsitePreview? = null,
    ) {
        val final = ChatMessage(
            fromUser = false,
            text = text,
            researched = researched,
            sources = sources,
            websitePreview = websitePreview,
        )
        _messages.update { list ->
            val index = list.indexOfLast { it.streaming }
            if (index < 0) list + final else list.toMutableList().also { it[index] = final }
        }
    }
}
