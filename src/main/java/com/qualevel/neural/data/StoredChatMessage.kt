package com.qualevel.neural.data

/** A chat message as kept in the encrypted per-account chat history. */
data class StoredChatMessage(
    val fromUser: Boolean,
    val text: String,
    val researched: Boolean = false,
    val sources: List<ChatSource> = emptyList(),
    val websitePreview: WebsitePreview? = null,
)
