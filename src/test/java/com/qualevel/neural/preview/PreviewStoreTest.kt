/*
 * Checks PreviewStore's ordering rules on the process-wide object. The newest item comes first,
 * republishing an id replaces its old entry, the list is capped at 40 items, and the invite
 * belongs to the latest publish that asked for one.
 */
package com.qualevel.neural.preview

import org.junit.Assert.assertEquals
import org.junit.Test

class PreviewStoreTest {
    @Test
    fun publishKeepsNewestFirstOnceEachAndOnlyTheLatestInvite() {
        val site = PreviewStore.publish(PreviewItem(id = "site", title = "Site", kind = PreviewKind.Html, html = "<p>1</p>"))
        // With showInvite false, the invite from the Html item stays in place.
        PreviewStore.publish(PreviewItem(id = "page", title = "Page", kind = PreviewKind.Url, url = "https://a.example"), showInvite = false)
        assertEquals("Website ready — open Preview", PreviewStore.invite.value?.subtitle)
        assertEquals("site", PreviewStore.invite.value?.itemId)
        PreviewStore.publish(site.copy(html = "<p>2</p>"))
        // Republishing "site" moves it ahead of "page" and keeps a single entry for it.
        assertEquals(listOf("site", "page"), PreviewStore.items.value.take(2).map { it.id })
        assertEquals("<p>2</p>", PreviewStore.activeItem()?.html)
        repeat(45) { PreviewStore.publish(PreviewItem(title = "t$it", kind = PreviewKind.Text), showInvite = false) }
        // site and page plus 45 new items make 47 distinct ids, which the store cuts to 40.
        assertEquals(40, PreviewStore.items.value.size)
        PreviewStore.open("gone")
        assertEquals(null, PreviewStore.invite.value)
        // Opening an unknown id clears the invite, and the active item is then the newest one,
        // t44.
        assertEquals("t44", PreviewStore.activeItem()?.title)
    }
}
