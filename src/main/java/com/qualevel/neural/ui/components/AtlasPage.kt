/*
 * Hosts a screen's rows in a full-size lazy column with 16 dp padding inside the scroll area and
 * 12 dp between rows. Callers pass a LazyListScope builder, so rows are composed only as they come
 * into view.
 */
package com.qualevel.neural.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Scrolling page of a screen; content adds its rows with item/items. */
@Composable
fun AtlasPage(content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}
