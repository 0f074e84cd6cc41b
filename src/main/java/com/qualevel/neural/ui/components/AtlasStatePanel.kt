/*
 * Renders a status message inside an AtlasCard: a title coloured by kind, a dim message and an
 * optional Retry button. kindColor maps every AtlasStateKind to a colour, and AtlasRow uses the
 * same mapping for its dot, so each kind looks the same in a panel and in a row.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.qualevel.neural.ui.theme.atlasGreen
import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim

/**
 * A titled message in the colour of its [kind]. The retry button appears when [onRetry] is given.
 */
@Composable
fun AtlasStatePanel(
    title: String,
    message: String,
    kind: AtlasStateKind,
    modifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
) {
    AtlasCard(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only Loading shows a spinner; the spacer keeps 10 dp between it and the title.
            if (kind == AtlasStateKind.Loading) {
                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(10.dp))
            }
            Text(title, color = kindColor(kind), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
        Text(message, color = atlasTextDim, style = MaterialTheme.typography.bodyMedium)
        // The button depends only on onRetry, not on kind, so any kind shows Retry when a callback
        // is passed, and a null onRetry hides it.
        if (onRetry != null) {
            OutlinedButton(onClick = onRetry) { Text("Retry") }
        }
    }
}

/**
 * It is composable because the error colour is read from MaterialTheme in the current composition;
 * the when has a branch for every kind, so it needs no else branch.
 */
@Composable
internal fun kindColor(kind: AtlasStateKind) = when (kind) {
    AtlasStateKind.Loading, AtlasStateKind.Empty -> atlasText
    AtlasStateKind.Offline, AtlasStateKind.Error -> MaterialTheme.colorScheme.error
    AtlasStateKind.Success -> atlasGreen
}
