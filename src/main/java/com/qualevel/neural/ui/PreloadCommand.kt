/*
 * Pairs a display label with the prompt text it stands for.
 */
package com.qualevel.neural.ui

internal data class PreloadCommand(
    val label: String,
    val prompt: String,
)
