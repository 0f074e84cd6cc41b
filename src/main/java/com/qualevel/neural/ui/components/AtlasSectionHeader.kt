/*
 * Provides two headings, each a title over a dim subtitle, that differ only in size and weight: a
 * bold titleLarge page heading over a bodyMedium subtitle, and a semi-bold titleMedium card
 * heading over a bodySmall subtitle.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim

/** Heading of a section of a page. */
@Composable
fun AtlasSectionHeader(title: String, subtitle: String) {
    // Only the page heading adds top padding, which widens the gap above it beyond the page's own
    // row spacing.
    Column(Modifier.padding(top = 8.dp)) {
        Text(title, color = atlasText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(subtitle, color = atlasTextDim, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Heading inside a card. */
@Composable
fun AtlasSectionTitle(title: String, subtitle: String) {
    // This one adds no padding of its own, because AtlasCard already pads its column.
    Column {
        Text(title, color = atlasText, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        Text(subtitle, color = atlasTextDim, style = MaterialTheme.typography.bodySmall)
    }
}
