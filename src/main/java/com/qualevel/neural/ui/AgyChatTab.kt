package com.qualevel.neural.ui

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Equality and hashCode include the mutable title and continueChat, and copy() shares the same
 * messages list.
 */
internal data class AgyChatTab(
    val id: String,
    var title: String,
    val conversationId: String,
    var continueChat: Boolean,
    val messages: SnapshotStateList<AgyChatMessage>,
)
