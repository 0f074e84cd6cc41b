/*
 * Compose screens that fetch data from the Atlas API and show it as loading, failure, empty or
 * list states. A generic list screen takes a suspend fetch and a set of JSON keys, then turns the
 * response into title and subtitle pairs through parseEntries and extractTitleSubtitle. The shop
 * screen renders a typed dashboard, and the security screen combines a status call with a list of
 * authentication attempts. Every refresh button and retry action works by incrementing a
 * remembered counter that keys a LaunchedEffect, which restarts the fetch.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.ShopDashboard
import com.qualevel.neural.data.ShopListing
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.ui.components.AtlasStatePanel
import com.qualevel.neural.ui.components.AtlasStateKind
import com.qualevel.neural.ui.components.AtlasPage
import org.json.JSONArray
import org.json.JSONObject

@Composable
private fun ApiListScreen(
    fetch: suspend () -> ApiResult,
    arrayKeyCandidates: List<String>,
    titleKey: String,
    subtitleKey: String,
    emptyLabel: String
) {
    var state by remember { mutableStateOf<ScreenState>(ScreenState.Loading) }
    // Only read as the effect key; each increment cancels the running effect coroutine and starts
    // a new fetch.
    var refreshTrigger by remember { mutableIntStateOf(0) }

    LaunchedEffect(refreshTrigger) {
        // Resetting first means a refresh from a Loaded or Failed state shows the loading panel
        // while the new request runs.
        state = ScreenState.Loading
        when (val result = fetch()) {
            is ApiResult.Error -> { state = ScreenState.Failed(result.message) }
            is ApiResult.Success -> {
                val entries = parseEntries(result, arrayKeyCandidates, titleKey, subtitleKey)
                state = ScreenState.Loaded(entries)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        when (val s = state) {
            is ScreenState.Loading -> AtlasStatePanel(
                title = "Loading",
                message = "Requesting the latest data from Atlas.",
                kind = AtlasStateKind.Loading,
            )
            is ScreenState.Failed -> AtlasStatePanel(
                title = "Unable to load",
                message = s.message,
                kind = AtlasStateKind.Offline,
                onRetry = { refreshTrigger++ },
            )
            is ScreenState.Loaded -> {
                // A successful response that parses to no entries gets the empty panel with retry,
                // not a blank page.
                if (s.entries.isEmpty()) {
                    AtlasStatePanel(
                        title = "Nothing here yet",
                        message = emptyLabel,
                        kind = AtlasStateKind.Empty,
                        onRetry = { refreshTrigger++ },
                    )
                } else {
                    AtlasPage {
                        items(s.entries) { (title, subtitle) -> ApiListItem(title, subtitle) }
                    }
                }
            }
        }
        // Declared after the content inside the Box, so it is drawn above it at the bottom end in
        // every state, including loading.
        FloatingActionButton(
            onClick = { refreshTrigger++ },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
        ) { Icon(Icons.Default.Refresh, "Refresh") }
    }
}

private fun parseEntries(
    result: ApiResult.Success,
    arrayKeyCandidates: List<String>,
    titleKey: String,
    subtitleKey: String
): List<Pair<String, String>> {
    // Without a parsed JSON object, the raw body becomes one entry; for example, a body of OK
    // yields [("OK", "")].
    val root = result.json ?: return listOf(result.body to "")
    var arr: JSONArray? = null
    // The first candidate key whose value is a JSONArray wins, so candidate order matters; keys
    // holding any other type are skipped.
    for (key in arrayKeyCandidates) {
        val v = root.opt(key)
        if (v is JSONArray) { arr = v; break }
    }
    // Without a known array key, every nested object of the root becomes an entry named by its key.
    if (arr == null) {
        // Values that are not objects, such as strings or numbers at the root, are dropped here,
        // so a root of only primitives yields an empty list.
        val keys = root.keys()
        val pairs = mutableListOf<Pair<String, String>>()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = root.opt(key)
            if (value is JSONObject) {
                pairs += extractTitleSubtitle(value, titleKey, subtitleKey, key)
            }
        }
        return pairs
    }
    // Object elements get a one-based fallback title, so index 2 becomes "Item 3"; any other
    // element uses its string form with an empty subtitle.
    return buildList {
        for (i in 0 until arr.length()) {
            val item = arr.opt(i)
            when (item) {
                is JSONObject -> add(extractTitleSubtitle(item, titleKey, subtitleKey, "Item ${i + 1}"))
                else -> add(item.toString() to "")
            }
        }
    }
}

/**
 * Title falls back to "id" and then to the given fallback; subtitle falls back to "status" and
 * then to empty. For example, {"id":"a7","status":"ok"} with a titleKey of "name" gives ("a7",
 * "ok").
 */
private fun extractTitleSubtitle(obj: JSONObject, titleKey: String, subtitleKey: String, fallback: String): Pair<String, String> {
    val t = obj.optString(titleKey, obj.optString("id", fallback))
    val s = obj.optString(subtitleKey, obj.optString("status", ""))
    return t to s
}

@Composable
fun ShopScreen(atlasApi: AtlasApi) {
    var dashboard by remember { mutableStateOf<ShopDashboard?>(null) }
    var error by remember { mutableStateOf("") }
    var refresh by remember { mutableIntStateOf(0) }
    // State is not reset on refresh: the old dashboard stays, and an error is cleared only by a
    // later success, so a retry keeps the failure panel up until a fetch succeeds.
    LaunchedEffect(refresh) {
        when (val result = atlasApi.shopDashboard()) {
            is TypedApiResult.Success -> { dashboard = result.value; error = "" }
            is TypedApiResult.Error -> error = result.message
        }
    }
    when {
        // Error is checked first, so a failed refresh hides a dashboard that loaded earlier.
        error.isNotBlank() -> AtlasStatePanel("Shop unavailable", error, AtlasStateKind.Offline, onRetry = { refresh++ })
        dashboard == null -> AtlasStatePanel("Loading shop", "Reconciling the local catalog and Etsy state.", AtlasStateKind.Loading)
        else -> {
            // The branch order guarantees a non-null value here; the local copy is needed because
            // a delegated var cannot be smart-cast.
            val shop = dashboard!!
            AtlasPage {
                item { ShopHeaderItem(shop) }
                item { ShopSummaryItem(shop) }
                item { ShopActionsItem(shop) }
                if (shop.listings.isEmpty()) {
                    item { NoListingsItem() }
                }
                // Keys must be unique within the list, because Compose lazy lists reject duplicate
                // keys.
                items(shop.listings, key = { listing: ShopListing -> listing.id }) { listing -> ShopListingItem(listing) }
            }
        }
    }
}

@Composable
fun SecurityScreen(atlasApi: AtlasApi) {
    var state by remember { mutableStateOf<ScreenState>(ScreenState.Loading) }
    var attempts by remember { mutableStateOf<List<Triple<String, String, String>>>(emptyList()) }
    var attemptsNote by remember { mutableStateOf("") }
    var refreshTrigger by remember { mutableIntStateOf(0) }
    // Both requests run one after the other in the same coroutine. The attempts call starts only
    // after the status call finishes, and it runs even when status fails, though attempts are
    // shown only in the Loaded state.
    LaunchedEffect(refreshTrigger) {
        when (val result = atlasApi.securityStatus()) {
            is ApiResult.Error -> { state = ScreenState.Failed(result.message) }
            is ApiResult.Success -> {
                // When no parsed JSON is attached, the body is parsed here. A parse exception
                // becomes null and is reported as an invalid response.
                val root = result.json ?: runCatching { JSONObject(result.body) }.getOrNull()
                if (root == null) {
                    state = ScreenState.Failed("Invalid security status response")
                } else {
                    state = ScreenState.Loaded(SecurityStatusParser.parse(root))
                }
            }
        }
        when (val attReq = atlasApi.securityAuthAttempts(80, true)) {
            is ApiResult.Error -> {
                // A failed attempts request clears any earlier rows and shows its message in the
                // note item.
                attempts = emptyList()
                attemptsNote = attReq.message
            }
            is ApiResult.Success -> {
                val root = attReq.json ?: runCatching { JSONObject(attReq.body) }.getOrNull()
                attemptsNote = root?.optString("note", "").orEmpty()
                val arr = root?.optJSONArray("attempts")
                attempts = buildList {
                    if (arr != null) {
                        for (i in 0 until arr.length()) {
                            // Rows that are not objects are skipped rather than shown.
                            val row = arr.optJSONObject(i) ?: continue
                            val outcome = row.optString("outcome", "?")
                            val event = row.optString("event", "?")
                            val source = row.optString("source", "?")
                            // The timestamp is treated as seconds, since it is compared with
                            // currentTimeMillis divided by 1000; a missing or non-positive value
                            // gives "unknown time".
                            val ts = row.optDouble("timestamp", 0.0)
                            val seenAgo = if (ts > 0) {
                                val nowSec = System.currentTimeMillis() / 1000.0
                                // The fraction is truncated, and future timestamps clamp to zero.
                                // For example, now = 1000.0 and ts = 940.5 give delta 59.
                                val delta = (nowSec - ts).toLong().coerceAtLeast(0L)
                                "${formatAgeUi(delta)} ago"
                            } else {
                                "unknown time"
                            }
                            // The third element keeps the raw outcome apart from the display text,
                            // so SecurityAttemptItem receives it on its own.
                            add(Triple("$outcome · $event", "$source\n$seenAgo", outcome))
                        }
                    }
                }
            }
        }
    }
    Box(modifier = Modifier.fillMaxSize()) {
        when (val s = state) {
            ScreenState.Loading -> AtlasStatePanel(
                "Checking security",
                "Reading authentication, transport, update, and remote access status.",
                AtlasStateKind.Loading,
            )
            is ScreenState.Failed -> AtlasStatePanel(
                "Security status unavailable",
                s.message,
                AtlasStateKind.Offline,
                onRetry = { refreshTrigger++ },
            )
            is ScreenState.Loaded -> {
                AtlasPage {
                    item { SecurityHeaderItem() }
                    items(s.entries) { (title, subtitle) -> ApiListItem(title, subtitle) }
                    // The note item is always emitted, even when the note is an empty string.
                    item { SecurityNoteItem(attemptsNote) }
                    if (attempts.isEmpty()) {
                        item { NoAuthAttemptsItem() }
                    } else {
                        items(attempts) { (title, subtitle, outcome) -> SecurityAttemptItem(title, subtitle, outcome) }
                    }
                }
            }
            else -> {}
        }
        FloatingActionButton(
            onClick = { refreshTrigger++ },
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(16.dp)
        ) { Icon(Icons.Default.Refresh, "Refresh security") }
    }
}

@Composable
fun AboutScreen() {
    // A static page with no fetch, state or refresh control.
    AtlasPage {
        AboutScreenItems()
    }
}
