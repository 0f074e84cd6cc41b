/*
 * One chat entry with a role, its text and an optional job id, which defaults to empty.
 */
package com.qualevel.neural.ui.screens

internal data class ChatMessage(val role: String, val text: String, val jobId: String = "")
