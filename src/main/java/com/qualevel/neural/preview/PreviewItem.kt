package com.qualevel.neural.preview

import java.util.UUID

/** A single artifact that can be shown in Preview. */
data class PreviewItem(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val kind: PreviewKind,
    val html: String = "",
    val url: String = "",
    val body: String = "",
    val filePaths: List<String> = emptyList(),
    val subtitle: String = "",
    val createdAt: Long = System.currentTimeMillis(),
)
