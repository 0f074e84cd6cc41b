package com.qualevel.neural.ui

/**
 * jobId is optional and defaults to null; other fields are required.
 */
private data class AgyChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val jobId: String? = null,
)
