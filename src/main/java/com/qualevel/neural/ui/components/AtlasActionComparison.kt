/*
 * Draws one card that lists each action in order as a row with an optional cyan 18 dp icon beside
 * its label, then a dim note under the rows; an empty list leaves only the note.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.qualevel.neural.ui.theme.atlasCyan
import com.qualevel.neural.ui.theme.atlasTextDim

/** Lists the actions a screen offers side by side, with a note on how they run. */
@Composable
fun AtlasActionComparison(actions: List<AtlasAction>, note: String) {
    AtlasCard {
        actions.forEach { action ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon carries no content description, so the label alone names the action; an
                // action without an icon starts its row directly with the label.
                action.icon?.let { Icon(it, contentDescription = null, tint = atlasCyan, modifier = Modifier.padding(end = 6.dp).size(18.dp)) }
                Text(action.label, style = MaterialTheme.typography.bodyLarge)
            }
        }
        Text(note, color = atlasTextDim, style = MaterialTheme.typography.bodySmall)
    }
}
