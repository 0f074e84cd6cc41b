package com.qualevel.neural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CursorBorder = Color(0xFF2A3544)
private val CursorText = Color(0xFFD7E1EE)
private val CursorCodeBg = Color(0xFF0D131D)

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
    val out = mutableListOf<TextBlock>()
    // Matches an opening fence with an optional language tag of letters, digits, _, + or - and one
    // optional newline, so the tag never appears in the code content.
    val fence = Regex("```(?:[a-zA-Z0-9_+-]*)\\n?")
    var remaining = text
    while (remaining.isNotEmpty()) {
        val start = fence.find(remaining)
        if (start == null) {
            out += TextBlock(remaining.trimEnd(), false)
            break
        }
        val before = remaining.substring(0, start.range.first).trimEnd()
        // Whitespace-only text between fences adds no block.
        if (before.isNotBlank()) out += TextBlock(before, false)
        val afterOpen = remaining.substring(start.range.last + 1)
        val endIdx = afterOpen.indexOf("```")
        if (endIdx < 0) {
            out += TextBlock(afterOpen.trimEnd(), true)
            break
        } else {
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
