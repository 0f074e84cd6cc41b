package com.qualevel.neural.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** An action a screen offers, named by [id]. */
data class AtlasAction(
    val id: String,
    val label: String,
    val icon: ImageVector? = null,
)
