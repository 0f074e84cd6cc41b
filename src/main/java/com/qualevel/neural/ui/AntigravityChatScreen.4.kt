package com.qualevel.neural.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Renders one chat message row, choosing a layout by the message role.
@Composable
internal fun AgyMessageRow(message: AgyChatMessage) {
    // Roles are matched as exact, case-sensitive strings. Any role not listed here, including an
    // unknown or misspelled one, falls through to the assistant layout below.
    when (message.role) {
        "system" -> {
            Text(
                text = message.text,
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFFFFB4A8),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF2A1717))
                    .padding(12.dp),
            )
        }
        "user" -> {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                SelectionContainer {
                    // The width is capped at 340dp so long messages wrap inside the bubble, and
                    // the row's End arrangement keeps short ones right-aligned.
                    Text(
                        text = message.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = CursorText,
                        modifier = Modifier
                            .widthIn(max = 340.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(CursorUserBubble)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                }
            }
        }
        "thinking" -> {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner has no progress value, so it keeps spinning for as long as the
                // thinking row stays in the list.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = CursorAccent,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = message.text,
                    style = MaterialTheme.typography.bodySmall,
                    color = CursorDim,
                )
            }
        }
        else -> {
            // Assistant message: no bubble, a label above the styled text.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This label is fixed text and is the same for every non-user, non-system role.
                Text(
                    text = "Atlas AI",
                    style = MaterialTheme.typography.labelMedium,
                    color = CursorAccent,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                // Only user and assistant text sits in a SelectionContainer, so those messages can
                // be selected and copied. System and thinking text cannot.
                SelectionContainer {
                    CursorStyledText(text = message.text)
                }
            }
        }
    }
}
