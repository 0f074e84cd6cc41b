/*
 * Groups the family status, the media status and the media item list so they can be passed around
 * as one value.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.FamilyStatus
import com.qualevel.neural.data.MediaItem
import com.qualevel.neural.data.MediaStatus

internal data class FamilyMediaBundle(
    val family: FamilyStatus,
    val media: MediaStatus,
    val items: List<MediaItem>,
)
