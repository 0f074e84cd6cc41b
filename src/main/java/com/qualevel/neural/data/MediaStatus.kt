package com.qualevel.neural.data

/** Whether media indexing is on, how many items it holds and where; root is null when none is set. */
data class MediaStatus(
    val enabled: Boolean,
    val itemCount: Int,
    val root: String?,
)
