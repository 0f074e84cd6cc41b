package com.qualevel.neural.data

// ── Website preview object ───────────────────────────────────────────────────

data class WebsitePreview(
    val title: String = "",
    val html: String = "",
    val url: String = "",
    val id: String = ""
)
