/*
 * Shows a one-row banner for the invite held in PreviewStore, and nothing while that invite is
 * null. It recomposes whenever the invite value changes, and both buttons hand their actions back
 * to the same store.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.qualevel.neural.preview.PreviewStore
import com.qualevel.neural.ui.theme.atlasText

@Composable
fun PreviewInviteChip(onOpen: () -> Unit, modifier: Modifier = Modifier) {
    // Returning early on a null invite means the composable emits no layout at all, so the
    // caller's modifier takes up no space.
    val current = PreviewStore.invite.collectAsState().value ?: return
    Row(
        modifier = modifier.fillMaxWidth()
            .background(Color(0xEE0B1A28), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Uses the title when the subtitle is empty or whitespace only; weight(1f) gives the text
        // whatever width the two buttons leave.
        Text(current.subtitle.ifBlank { current.title }, Modifier.weight(1f), color = atlasText, fontWeight = FontWeight.Medium)
        // PreviewStore.open gets the item id before onOpen runs, so the caller's callback comes
        // after the store call.
        TextButton(onClick = { PreviewStore.open(current.itemId); onOpen() }) { Text("Open") }
        TextButton(onClick = { PreviewStore.dismissInvite() }) { Text("Dismiss") }
    }
}
