/*
 * Stores each file's backup progress in one local SQLite table, with one row per account,
 * installation and stable id. put writes a whole row and replaces any existing row with the same
 * key, so a caller must pass every field, including the session and uploaded byte count, to keep
 * them. get reads that row back. fingerprint joins size, modification time and uri, so a change to
 * any of these gives a different string.
 */
package com.qualevel.neural.backup

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Local record of each file's backup progress, keyed by account, installation and stable id. */
class BackupIndex(context: Context) : SQLiteOpenHelper(context, "phone_backup.db", null, VERSION) {

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL(
      """
      CREATE TABLE backup_items (
        account_id TEXT NOT NULL,
        installation_id TEXT NOT NULL,
        stable_id TEXT NOT NULL,
        fingerprint TEXT NOT NULL,
        session_id TEXT NOT NULL DEFAULT '',
        remote_file_id TEXT NOT NULL DEFAULT '',
        uploaded_bytes INTEGER NOT NULL DEFAULT 0,
        state TEXT NOT NULL,
        last_error TEXT NOT NULL DEFAULT '',
        updated_at INTEGER NOT NULL,
        PRIMARY KEY(account_id, installation_id, stable_id)
      )
      """.trimIndent()
    )
    // This index serves queries that select one account's and installation's rows by state.
    db.execSQL("CREATE INDEX backup_items_state ON backup_items(account_id, installation_id, state)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

  /**
   * Returns null when no row matches. The primary key allows at most one row, so the limit of "1"
   * changes nothing.
   */
  fun get(accountId: String, installationId: String, stableId: String): IndexedBackup? {
    return readableDatabase.query(
      "backup_items",
      null,
      "account_id=? AND installation_id=? AND stable_id=?",
      arrayOf(accountId, installationId, stableId),
      null,
      null,
      null,
      "1"
    ).use { cursor ->
      if (!cursor.moveToFirst()) return null
      // Every text column is NOT NULL, so rows written to this table give non-null strings here.
      fun text(name: String): String = cursor.getString(cursor.getColumnIndexOrThrow(name))
      IndexedBackup(
        text("account_id"),
        text("installation_id"),
        text("stable_id"),
        text("fingerprint"),
        text("session_id"),
        text("remote_file_id"),
        cursor.getLong(cursor.getColumnIndexOrThrow("uploaded_bytes")),
        // Unknown stored states fall back to PENDING.
        runCatching { BackupItemState.valueOf(text("state")) }.getOrDefault(BackupItemState.PENDING),
        text("last_error"),
      )
    }
  }

  /**
   * CONFLICT_REPLACE removes the old row and inserts a new one, so any field left at its default
   * overwrites the stored value, and updated_at is refreshed on every put.
   */
  fun put(item: IndexedBackup) {
    writableDatabase.insertWithOnConflict(
      "backup_items",
      null,
      ContentValues().apply {
        put("account_id", item.accountId)
        put("installation_id", item.installationId)
        put("stable_id", item.stableId)
        put("fingerprint", item.fingerprint)
        put("session_id", item.sessionId)
        put("remote_file_id", item.remoteFileId)
        put("uploaded_bytes", item.uploadedBytes)
        put("state", item.state.name)
        // The error text is capped at 500 characters so a long message cannot bloat the row.
        put("last_error", item.lastError.take(500))
        put("updated_at", System.currentTimeMillis())
      },
      SQLiteDatabase.CONFLICT_REPLACE
    )
  }

  /**
   * Removes this account's rows for every installation at once.
   */
  fun deleteAccount(accountId: String) {
    writableDatabase.delete("backup_items", "account_id=?", arrayOf(accountId))
  }

  companion object {
    private const val VERSION = 1

    /**
     * For example, a 2048-byte file modified at 5000 ms gives "2048:5000:" followed by its uri.
     */
    fun fingerprint(file: LocalBackupFile): String =
      "${file.sizeBytes}:${file.modifiedAtMillis}:${file.uri}"
  }
}
