/*
 * One span of text, marked as either code or plain text.
 */
package com.qualevel.neural.ui

internal data class TextBlock(
    val content: String,
    val isCode: Boolean,
)
