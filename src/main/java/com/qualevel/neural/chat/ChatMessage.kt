package com.qualevel.neural.chat

import com.qualevel.neural.data.ChatSource
import com.qualevel.neural.data.WebsitePreview

/** One row of the Chat tab; system rows and the streaming bubble are never stored. */
data class ChatMessage(
    val fromUser: Boolean,
    val text: String,
    val researched: Boolean = false,
    val sources: List<ChatSource> = emptyList(),
    val websitePreview: WebsitePreview? = null,
    val isSystem: Boolean = false,
    val streaming: Boolean = false,
)
