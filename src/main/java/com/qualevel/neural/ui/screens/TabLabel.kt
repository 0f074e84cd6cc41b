/*
 * Draws the text label for one BackupTab inside a row, reading the shared tab state so the font
 * weight follows the selection.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

internal class TabLabel(
    private val option: BackupTab,
    private val tab: MutableState<BackupTab>,
) {

    /**
     * Being a RowScope extension declared in the class, it needs both a TabLabel and a RowScope as
     * receivers.
     */
    @Composable
    fun RowScope.Label() {
        // Enum name shown capitalized, bold when it is the selected tab
        Text(
            option.name.lowercase().replaceFirstChar { it.uppercase() },
            fontWeight = if (tab.value == option) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
