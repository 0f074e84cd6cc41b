/*
 * Turns a server JSON response into a list of ManagedInstallation rows, accepting alternate key
 * names and filling blanks with readable defaults. A row is kept only when it is an object with a
 * non-blank identifier.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

object InstallationJson {
    fun installations(root: JSONObject): List<ManagedInstallation> {
        // Reads the installations array and falls back to items; with neither, the loop runs zero
        // times and an empty list is returned.
        val array = root.optJSONArray("installations") ?: root.optJSONArray("items") ?: JSONArray()
        val out = mutableListOf<ManagedInstallation>()
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            // install_id takes precedence over id, and whitespace is trimmed, so an id made only
            // of spaces counts as missing and the row is dropped.
            val id = row.optString("install_id", row.optString("id")).trim()
            if (id.isBlank()) continue
            val user = row.optJSONObject("user")
            // Tries flat user_name, then user_email, then the nested user object's name and email,
            // before the fixed fallback.
            val userName = row.optString("user_name")
                .ifBlank { row.optString("user_email") }
                .ifBlank { user?.optString("name").orEmpty() }
                .ifBlank { user?.optString("email").orEmpty() }
                .ifBlank { "Unknown user" }
            out.add(
                ManagedInstallation(
                    installId = id,
                    userName = userName,
                    deviceName = row.optString("device_name").ifBlank { "Unknown device" },
                    appSlug = row.optString("app_slug").ifBlank { "neural" },
                    platform = row.optString("platform").ifBlank { "unknown" },
                    appVersion = row.optString("app_version").ifBlank { "unknown" },
                    online = row.optBoolean("online"),
                    lastSeen = row.optString("last_seen_at").ifBlank { row.optString("last_seen") }.ifBlank { "Never" },
                    locked = row.optBoolean("desired_locked", row.optBoolean("locked")),
                    revision = row.optLong("revision"),
                    appliedRevision = row.optLong("applied_revision"),
                    desiredUpdateVersionCode = row.optInt("desired_update_version_code", -1).takeIf { it > 0 },
                    desiredUpdateVersionName = row.optString("desired_update_version_name"),
                    desiredUpdateRequestId = row.optString("update_request_id"),
                    updateRequestedAt = row.optString("update_requested_at"),
                )
            )
        }
        return out
    }
}
