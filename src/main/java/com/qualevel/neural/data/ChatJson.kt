/*
 * Turns a chat reply JSON object into a ChatResponse by locating the payload, picking reply text
 * and build job fields, and capping every string's length. Source links pass through safeHttpUrl,
 * which keeps only absolute http or https URLs with a host and no user info. websitePreview drops
 * previews that lack both html and url. The methods hold no state and need no call order.
 */
package com.qualevel.neural.data

import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

object ChatJson {
    fun response(root: JSONObject): ChatResponse {
        // Uses the first of response, data or result that is an object holding reply or message;
        // otherwise the root itself is the payload, so a flat object also parses.
        val payload = sequenceOf("response", "data", "result")
            .mapNotNull { root.optJSONObject(it) }
            .firstOrNull { it.has("reply") || it.has("message") }
            ?: root
        val reply = payload.optString("reply").ifBlank {
            payload.optString("message")
        }.trim()
        val buildJobId = payload.optString("build_job")
            .ifBlank { payload.optString("app_build_job") }
            .ifBlank { payload.optString("website_build_job") }
            .trim()
        val buildKind = payload.optString("build_kind")
            .trim()
            .ifBlank {
                // A blank build_kind is inferred: website_build_job wins over app_build_job, then
                // a job id starting with web- means website; e.g. build_job "web-12" gives
                // website, "a7" gives android, and no job gives an empty kind.
                when {
                    payload.optString("website_build_job").isNotBlank() -> "website"
                    payload.optString("app_build_job").isNotBlank() -> "android"
                    buildJobId.startsWith("web-") -> "website"
                    buildJobId.isNotBlank() -> "android"
                    else -> ""
                }
            }

        return ChatResponse(
            reply = reply,
            researched = payload.optBoolean("researched", false),
            sources = sources(payload.optJSONArray("sources")),
            websitePreview = websitePreview(payload.optJSONObject("website_preview")),
            buildJobId = buildJobId.take(80),
            buildKind = buildKind.take(20),
        )
    }

    fun websitePreview(obj: JSONObject?): WebsitePreview? {
        if (obj == null) return null
        val html = obj.optString("html").trim()
        val url = obj.optString("url").trim()
        val title = obj.optString("title").trim()
        val id = obj.optString("id").trim()
        if (html.isBlank() && url.isBlank()) return null
        return WebsitePreview(
            title = title.take(80),
            html = html.take(120_000),
            url = url.take(500),
            id = id.take(80),
        )
    }

    fun sources(array: JSONArray?): List<ChatSource> {
        val sources = mutableListOf<ChatSource>()
        if (array == null) return sources
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            val url = safeHttpUrl(obj.optString("url")) ?: continue
            // A blank title falls back to the URL's host.
            val title = obj.optString("title").trim().take(160).ifBlank {
                URI(url).host
            }
            sources += ChatSource(title = title, url = url)
            // Stops after eight accepted sources; skipped entries don't count toward the limit.
            if (sources.size == 8) break
        }
        return sources
    }

    fun safeHttpUrl(value: String): String? {
        val raw = value.trim()
        // Empty strings and strings over 2048 characters are rejected before parsing.
        if (raw.length !in 1..2048) return null
        return runCatching {
            val uri = URI(raw)
            require(uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true))
            require(!uri.host.isNullOrBlank())
            require(uri.userInfo == null)
            require(!uri.isOpaque)
            uri.toASCIIString()
        }.getOrNull()
    }
}
