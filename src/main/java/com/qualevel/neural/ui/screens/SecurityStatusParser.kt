/*
 * Turns a security-status JSON object into labelled text pairs, one each for authentication,
 * transport, Android updates and remote access. Any missing section is replaced by an empty
 * object, so absent numbers show as 0 and absent flags as false instead of throwing.
 */
package com.qualevel.neural.ui.screens

import org.json.JSONObject

object SecurityStatusParser {
    fun parse(root: JSONObject): List<Pair<String, String>> {
        val auth = root.optJSONObject("authentication") ?: JSONObject()
        val audit = auth.optJSONObject("audit") ?: JSONObject()
        val throttle = auth.optJSONObject("throttle") ?: JSONObject()
        val transport = root.optJSONObject("transport") ?: JSONObject()
        val updates = root.optJSONObject("android_updates") ?: JSONObject()
        val remote = root.optJSONObject("remote_access") ?: JSONObject()

        return listOf(
            "Authentication" to buildString {
                append("Audit retained: ${audit.optInt("retained")}")
                append(" · failures: ${audit.optInt("failure")}")
                append(" · blocked: ${audit.optInt("blocked")}")
                // The trailing newline starts the limit line, which reads like "Limit: 5 failures
                // / 60 seconds".
                append(" · throttled: ${audit.optInt("throttled")}\n")
                append("Limit: ${throttle.optInt("max_failures")} failures")
                append(" / ${throttle.optInt("window_seconds")} seconds")
                // The app-access sentences are added only when an app_access object is present,
                // and its contents are never read.
                auth.optJSONObject("app_access")?.let {
                    append("\nApp: shared users can chat; owner APIs locked.")
                    append(" Neural web is LAN + owner only.")
                }
            },
            "Transport" to if (transport.optBoolean("tls_configured")) {
                "TLS endpoint configured. Authenticated sessions require HTTPS."
            } else {
                "TLS endpoint is not configured."
            },
            "Android updates" to buildString {
                append("Package: ${updates.optString("package", "unknown")}\n")
                append("Checksum, version, package, and pinned signer are verified before install.")
            },
            "Remote access" to remoteAccessText(remote),
        )
    }

    private fun remoteAccessText(remote: JSONObject): String {
        // Lowercasing makes the match ignore case, so "ACTIVE" gets the active text; a missing or
        // unknown state falls through to the unavailable text.
        val state = remote.optString("state", "unavailable").lowercase()
        val base = when (state) {
            "active" -> "Active · Atlas is reachable through its configured private Funnel."
            "private" -> "Private · remote access is limited to the private network."
            "stale" -> "Stale · the host has not reported recently."
            else -> "Unavailable · no current remote-access status is available."
        }
        // A missing age_seconds defaults to -1, which leaves out the last-checked line; 0 or more
        // adds it, so 90 is passed to formatAgeUi.
        val age = remote.optLong("age_seconds", -1L)
        return if (age >= 0L) "$base\nLast checked ${formatAgeUi(age)} ago." else base
    }
}
