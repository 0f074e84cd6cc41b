package com.qualevel.neural.preview

/** Prompt to open an item that is ready in Preview. */
data class PreviewInvite(
    val itemId: String,
    val title: String,
    val subtitle: String = "Tap to open in Preview",
)
