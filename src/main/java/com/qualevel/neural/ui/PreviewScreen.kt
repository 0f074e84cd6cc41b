/*
 * Shows the previews held in PreviewStore and renders the selected one. PreviewScreen collects the
 * store's item list and active id, then picks the item to show. It draws a short scrollable list
 * of cards, and tapping a card selects it in the store. PreviewContent then draws that item
 * according to its kind, using a WebView from lockedWebView for HTML and URL items. Each WebView's
 * tag records what it last loaded, so a recomposition reloads it only when the content actually
 * changes.
 */
package com.qualevel.neural.ui

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.qualevel.neural.data.ChatJson
import com.qualevel.neural.preview.PreviewItem
import com.qualevel.neural.preview.PreviewKind
import com.qualevel.neural.preview.PreviewStore
import com.qualevel.neural.ui.theme.atlasCyan
import com.qualevel.neural.ui.theme.atlasPrimary
import com.qualevel.neural.ui.theme.atlasStroke
import com.qualevel.neural.ui.theme.atlasSurface
import com.qualevel.neural.ui.theme.atlasSurface2
import com.qualevel.neural.ui.theme.atlasText
import com.qualevel.neural.ui.theme.atlasTextDim
import kotlin.text.isBlank

@Composable
fun PreviewScreen() {
    val items by PreviewStore.items.collectAsState()
    val activeId by PreviewStore.activeId.collectAsState()
    // When activeId matches no item, the first item is shown instead, so a non-empty list always
    // has something to render.
    val active = items.find { it.id == activeId } ?: items.firstOrNull()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Anything Atlas builds or finds lands here. Chat/Voice will ping you with a small Open Preview chip.",
            color = atlasTextDim,
            style = MaterialTheme.typography.bodySmall,
        )
        // The empty-state box takes weight(1f), so the message is centred in all the height left
        // under the hint text.
        if (items.isEmpty()) {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(
                    text = "No previews yet — ask Atlas to build a website or look something up.",
                    color = atlasTextDim,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // The card list has a fixed 96dp height and scrolls inside it, which leaves the rest
            // of the column for the content pane.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().height(96.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Items are keyed by id, and Compose requires lazy keys to be unique. A repeated
                // id in the store would make the list throw.
                items(items, key = { it.id }) { item ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (item.id == (active?.id ?: "")) atlasSurface2 else atlasSurface,
                                RoundedCornerShape(10.dp),
                            )
                            .border(1.dp, atlasStroke, RoundedCornerShape(10.dp))
                            .clickable {
                                // Selecting a card updates the store's active id, which recomposes
                                // this screen through the activeId flow. The store's invite is
                                // dismissed in the same tap.
                                PreviewStore.open(item.id)
                                PreviewStore.dismissInvite()
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                text = item.title,
                                color = atlasText,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                text = item.subtitle,
                                color = atlasTextDim,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            if (active != null) {
                // weight(1f) gives the content pane all the height left below the fixed-height
                // list.
                PreviewContent(active, Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}

@Composable
private fun PreviewContent(item: PreviewItem, modifier: Modifier = Modifier) {
    // Kinds not handled here fall through to else and render nothing.
    when (item.kind) {
        PreviewKind.Html -> {
            // A blank HTML body shows a placeholder and returns before any WebView is created.
            if (item.html.isBlank()) {
                Text("Empty HTML preview", modifier = modifier, color = atlasTextDim)
                return
            }
            // The factory runs once when the view is first created. Storing the HTML in the tag
            // lets update compare against what is already loaded.
            AndroidView(
                modifier = modifier.background(Color(0xFF0B1220), RoundedCornerShape(12.dp)),
                factory = { ctx ->
                    lockedWebView(ctx).apply {
                        tag = item.html
                        // The base URL gives relative links and resources in the HTML a place to
                        // resolve from. The null history URL leaves no custom entry for going
                        // back.
                        loadDataWithBaseURL(
                            "https://atlas.local/preview/",
                            item.html,
                            "text/html",
                            "UTF-8",
                            null,
                        )
                    }
                },
                // Only other HTML reloads, so a recomposition keeps the page the user went to.
                update = { wv ->
                    if (wv.tag != item.html) {
                        // The tag is set before loading, so any later update call compares against
                        // the new HTML.
                        wv.tag = item.html
                        wv.loadDataWithBaseURL(
                            "https://atlas.local/preview/",
                            item.html,
                            "text/html",
                            "UTF-8",
                            null,
                        )
                    }
                },
            )
        }

        PreviewKind.Url -> {
            // safeHttpUrl returns null for input it rejects. Only its returned string is ever
            // handed to the WebView, never the raw item.url.
            val safe = ChatJson.safeHttpUrl(item.url)
            if (safe == null) {
                // Rejected URLs get a text notice and no WebView at all.
                Text("Blocked or invalid URL", modifier = modifier, color = atlasTextDim)
                return
            }
            // When the item changes, update reloads the reused WebView with the new URL; the same
            // URL is not loaded again, so a recomposition keeps the page the user went to.
            AndroidView(
                modifier = modifier.background(Color(0xFF0B1220), RoundedCornerShape(12.dp)),
                factory = { ctx -> lockedWebView(ctx).apply { tag = safe; loadUrl(safe) } },
                update = { wv -> if (wv.tag != safe) { wv.tag = safe; wv.loadUrl(safe) } },
            )
        }

        PreviewKind.Files -> {
            // The body text is the first lazy item and each path follows as a bullet. Everything
            // scrolls together inside the rounded pane.
            LazyColumn(
                modifier = modifier
                    .background(Color(0x22FFFFFF), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { Text(item.body, color = atlasText, style = MaterialTheme.typography.bodyMedium) }
                // The index keeps keys unique when filePaths lists a path twice.
                itemsIndexed(item.filePaths, key = { index, path -> "$index:$path" }) { _, path ->
                    Text("• $path", color = atlasPrimary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        PreviewKind.Text -> {
            Column(
                modifier = modifier
                    .background(Color(0x22FFFFFF), RoundedCornerShape(12.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank body is shown as "(empty)" so the pane is never visually empty.
                Text(item.body.ifBlank { "(empty)" }, color = atlasText, style = MaterialTheme.typography.bodyMedium)
                // The URL line appears only when the item carries a non-blank URL.
                if (item.url.isNotBlank()) {
                    TextButton(onClick = { }) {
                        Text(item.url, color = atlasCyan)
                    }
                }
            }
        }

        else -> Unit
    }
}

/**
 * Builds the WebView shared by the HTML and URL previews. It fills its parent and sets a plain
 * WebViewClient, so links open inside the view instead of being handed to another app. JavaScript
 * runs, while DOM storage and file and content access are off.
 */
private fun lockedWebView(ctx: Context): WebView {
    return WebView(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        webViewClient = WebViewClient()
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            cacheMode = WebSettings.LOAD_DEFAULT
            // Pages loaded over HTTPS cannot pull in plain HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            allowContentAccess = false
        }
        // The view's background uses the same colour as the Compose background behind it, so areas
        // not yet painted by a page match the pane.
        setBackgroundColor(0xFF0B1220.toInt())
    }
}
