package com.qualevel.neural.backup

import org.json.JSONObject

/** A folder picked through the document tree picker, or the phone's photos or videos. */
enum class BackupSourceKind { SAF_TREE, MEDIA_IMAGES, MEDIA_VIDEOS }

/** A folder the person picked for phone backup; stored per account by SettingsStore. */
data class BackupSource(
    val id: String,
    val kind: BackupSourceKind,
    val path: String,
    val label: String,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind.name)
        .put("path", path)
        .put("label", label)

    companion object {
        /** Null when the id or path is missing or the kind is unknown. */
        fun fromJson(json: JSONObject): BackupSource? {
            val id = json.optString("id")
            val path = json.optString("path")
            val kind = runCatching { BackupSourceKind.valueOf(json.optString("kind")) }.getOrNull()
            if (id.isBlank() || path.isBlank() || kind == null) return null
            return BackupSource(id, kind, path, json.optString("label"))
        }
    }
}
