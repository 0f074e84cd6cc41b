package com.qualevel.neural.data

/** One indexed family media item. */
data class MediaItem(
    val id: String,
    val title: String,
    val kind: String,
    val ageSeconds: Long,
)
