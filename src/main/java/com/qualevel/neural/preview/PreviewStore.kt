/*
 * Keeps one app-wide preview list, the selected id and a pending invite in state flows that only
 * this object writes, while callers observe read-only views. Opening a known id selects it and
 * always clears the invite. Looking up the active item falls back to the newest entry when nothing
 * is selected or the selected id is gone.
 */
package com.qualevel.neural.preview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * App-wide store for previews. [publish] adds an item and makes it active;
 * observers read [items] / [activeId] / [invite].
 */
object PreviewStore {
    private val _items = MutableStateFlow<List<PreviewItem>>(emptyList())
    val items: StateFlow<List<PreviewItem>> = _items.asStateFlow()

    private val _activeId = MutableStateFlow<String?>(null)
    val activeId: StateFlow<String?> = _activeId.asStateFlow()

    private val _invite = MutableStateFlow<PreviewInvite?>(null)
    val invite: StateFlow<PreviewInvite?> = _invite.asStateFlow()

    fun publish(item: PreviewItem, showInvite: Boolean = true): PreviewItem {
        // Newest first, replacing any item with the same id, capped at 40.
        _items.update { current ->
            val without = current.filterNot { it.id == item.id }
            (listOf(item) + without).take(40)
        }
        _activeId.value = item.id
        if (showInvite) {
            // Replaces any earlier invite, so only the latest published item is offered.
            _invite.value = PreviewInvite(
                itemId = item.id,
                title = item.title.ifBlank { "Ready in Preview" },
                subtitle = when (item.kind) {
                    PreviewKind.Html -> "Website ready — open Preview"
                    PreviewKind.Url -> "Page ready — open Preview"
                    PreviewKind.Files -> "Files found — open Preview"
                    PreviewKind.Text -> "Result ready — open Preview"
                },
            )
        }
        return item
    }

    fun dismissInvite() {
        _invite.value = null
    }

    fun open(itemId: String) {
        // An unknown id leaves the current selection unchanged.
        if (_items.value.any { it.id == itemId }) {
            _activeId.value = itemId
        }
        _invite.value = null
    }

    fun clearActive() {
        _activeId.value = null
    }

    fun activeItem(): PreviewItem? {
        val id = _activeId.value
        // A null or stale id, such as one dropped by the 40-item cap, yields the first (newest)
        // item, or null when the list is empty.
        return if (id == null) _items.value.firstOrNull()
        else _items.value.firstOrNull { it.id == id } ?: _items.value.firstOrNull()
    }
}
