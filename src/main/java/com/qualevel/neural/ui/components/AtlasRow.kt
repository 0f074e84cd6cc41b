/*
 * Draws a full-width row: an 8 dp dot tinted by kindColor, then a title over a dim subtitle. Only
 * the dot follows the kind, so Loading and Empty rows get an atlasText dot, Offline and Error rows
 * the theme's error colour, and Success rows atlasGreen.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim

/** One list row with a dot in the colour of its [kind]. */
@Composable
fun AtlasRow(title: String, subtitle: String, kind: AtlasStateKind) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A background with CircleShape fills a circle inside the fixed 8 dp box, so the box shows
        // as a round dot.
        Box(Modifier.size(8.dp).background(kindColor(kind), CircleShape))
        // The 12 dp start padding keeps the text clear of the dot.
        Column(Modifier.padding(start = 12.dp)) {
            Text(title, color = atlasText, style = MaterialTheme.typography.bodyLarge)
            Text(subtitle, color = atlasTextDim, style = MaterialTheme.typography.bodySmall)
        }
    }
}
