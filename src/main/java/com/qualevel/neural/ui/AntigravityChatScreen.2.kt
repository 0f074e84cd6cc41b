package com.qualevel.neural.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private fun persist(
    tabs: MutableList<AgyChatTab>,
    context: Context,
    hydrated: Boolean,
    activeTabId: String,
) {
    // Never saves before hydration or with no tabs, so a blank starting state cannot overwrite
    // stored tabs.
    if (!hydrated || tabs.isEmpty()) return
    // toList passes a snapshot, unaffected by later edits to tabs.
    saveTabs(context, tabs.toList(), activeTabId)
}

private fun scrollToEnd(scope: CoroutineScope, messages: MutableList<AgyChatMessage>?, listState: LazyListState) {
    scope.launch {
        // Short wait before scrolling to the last message.
        delay(40)
        if (!messages.isNullOrEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }
}

private fun AgyChatTab.ensureWelcome(readyText: String) {
    // Only an empty tab gets the welcome, so it is added at most once.
    if (messages.isNotEmpty()) return
    messages.add(
        AgyChatMessage(
            "welcome-$id",
            "assistant",
            readyText,
        ),
    )
}
