/*
 * Checks the BackupIndex rules in one pass. Rows are keyed by account, installation and stable id,
 * and a later put replaces the whole row. Stored errors are capped, and state text with no
 * matching constant reads back as pending. The fingerprint joins size, modification time and URI.
 */
package com.qualevel.neural.backup

import android.content.ContentValues
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackupIndexRulesTest {
    @Test
    fun rowsAreKeptPerAccountAndInstallationReplacedWholeAndReadBackSafely() {
        val index = BackupIndex(ApplicationProvider.getApplicationContext())
        // The first put stores a failed row with a 600-character error. The second put for the
        // same key must overwrite every column rather than merge, because the get below expects
        // the second row's empty error.
        index.put(IndexedBackup("a1", "i1", "s1", "fp", "u1", "", 4, BackupItemState.FAILED, "x".repeat(600)))
        index.put(IndexedBackup("a1", "i1", "s1", "fp", "u1", "f1", 10, BackupItemState.COMPLETE, ""))
        assertEquals(IndexedBackup("a1", "i1", "s1", "fp", "u1", "f1", 10, BackupItemState.COMPLETE, ""), index.get("a1", "i1", "s1"))
        assertNull(index.get("a2", "i1", "s1"))
        assertNull(index.get("a1", "i2", "s1"))

        index.put(IndexedBackup("a1", "i1", "s2", "fp", "", "", 0, BackupItemState.FAILED, "x".repeat(600)))
        // A 600-character error comes back 500 characters long, so lastError is capped at 500 when
        // it is stored or read.
        assertEquals(500, index.get("a1", "i1", "s2")!!.lastError.length)
        // Writing a state name that no enum constant matches straight into the table shows that
        // get maps unknown state text to PENDING instead of throwing.
        index.writableDatabase.update("backup_items", ContentValues().apply { put("state", "LOST") }, "stable_id=?", arrayOf("s2"))
        assertEquals(BackupItemState.PENDING, index.get("a1", "i1", "s2")!!.state)

        val file = LocalBackupFile("s1", "src", Uri.parse("content://x/1"), "a", "a", "text/plain", 2048, 1000)
        // The fingerprint is the size, the modified millis and the URI string, joined by colons:
        // 2048, 1000 and the URI give exactly this string.
        assertEquals("2048:1000:content://x/1", BackupIndex.fingerprint(file))
        assertNotEquals(BackupIndex.fingerprint(file), BackupIndex.fingerprint(file.copy(modifiedAtMillis = 1001)))
    }
}
