/*
 * Chat reply text; the other fields default to false, empty or null.
 */
package com.qualevel.neural.data

data class ChatResponse(
    val reply: String,
    val researched: Boolean = false,
    val sources: List<ChatSource> = emptyList(),
    val websitePreview: WebsitePreview? = null,
    val buildJobId: String = "",
    val buildKind: String = "",
)
