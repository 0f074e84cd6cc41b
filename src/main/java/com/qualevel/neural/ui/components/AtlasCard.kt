/*
 * Wraps content in a Material 3 card that always gets fillMaxWidth and the theme's glass container
 * colour, then lays the caller's content out as a column with 16 dp padding and 8 dp between
 * children.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.qualevel.neural.ui.theme.atlasGlass
import com.qualevel.neural.ui.theme.atlasText

/** Full-width glass card whose content is a padded column. */
@Composable
fun AtlasCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // atlasText is the card's content colour, so Text inside that sets no colour of its own is
    // drawn in it.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = atlasGlass, contentColor = atlasText),
    ) {
        // Padding sits on the inner column, not on the card, so the glass fill reaches the card's
        // edges.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
