/*
 * Converts backup models to and from JSON. A list of sources is written to and read from a JSON
 * array string, and server responses are read into status, remote file rows and upload sessions.
 * Parsing is lenient: missing fields take their opt defaults, a source entry that
 * BackupSource.fromJson maps to null is dropped, and a remote row without an id is skipped.
 */
package com.qualevel.neural.backup

import org.json.JSONArray
import org.json.JSONObject

object BackupJson {

  /** Parses stored sources; invalid JSON yields an empty list. */
  fun sources(raw: String): List<BackupSource> = runCatching {
    val array = JSONArray(raw)
    buildList {
      for (index in 0 until array.length()) {
        BackupSource.fromJson(array.getJSONObject(index))?.let { add(it) }
      }
    }
  }.getOrDefault(emptyList())

  fun sources(value: List<BackupSource>): String {
    val array = JSONArray().apply {
      for (source in value) {
        put(source.toJson())
      }
    }
    return array.toString()
  }

  fun status(root: JSONObject): BackupServerStatus {
    // Quota fields come from a nested "quota" object when there is one, otherwise from the top
    // level. For example, {"used_bytes":10,"quota":{"limit_bytes":50}} gives used 10 and limit 50.
    val quota = root.optJSONObject("quota") ?: root
    val array = root.optJSONArray("files") ?: JSONArray()
    // When file_count is absent, the count is the length of the files array, which includes rows
    // that remoteFiles later skips.
    return BackupServerStatus(
      BackupQuota(
        quota.optLong("used_bytes", root.optLong("used_bytes")),
        quota.optLong("limit_bytes", root.optLong("limit_bytes"))
      ),
      root.optInt("file_count", array.length()),
      root.optString("last_backup_at"),
      remoteFiles(array),
    )
  }

  /** Rows without an "id" or "file_id" are skipped. */
  fun remoteFiles(array: JSONArray): List<RemoteBackupFile> = buildList {
    for (index in 0 until array.length()) {
      val row = array.optJSONObject(index) ?: continue
      val id = row.optString("id").ifBlank { row.optString("file_id") }
      if (id.isBlank()) continue
      add(
        RemoteBackupFile(
          id,
          row.optString("name").ifBlank { "Backup file" },
          row.optString("relative_path"),
          row.optString("mime_type", "application/octet-stream"),
          row.optLong("size_bytes"),
          row.optString("created_at"),
          row.optLong("modified_at"),
          row.optString("device_id"),
          row.optString("media_kind", "file"),
        )
      )
    }
  }

  /**
   * The id comes from "session_id", then from "id". getString throws JSONException when both are
   * missing.
   */
  fun session(root: JSONObject): UploadSession = UploadSession(
    root.optString("session_id").ifBlank { root.getString("id") },
    root.optString("file_id"),
    root.optLong("offset"),
  )
}
