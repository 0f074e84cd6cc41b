/*
 * Checks SettingsStore round trips on the Robolectric application context: server address, port
 * and password, the stored auth session and the account id drawn from it, backup sources,
 * encrypted secrets, and moving old chat history to the signed-in account. Each test writes
 * through the store, or straight into context.dataStore, and then reads back. Within a test the
 * order matters, because later asserts depend on values an earlier call left behind.
 */
package com.qualevel.neural.data

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.backup.BackupSource
import com.qualevel.neural.backup.BackupSourceKind
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = SettingsStore(context)

    private fun session(userId: String) =
        StoredAccountSession("a.b.c", "refresh", 4_600, userId, "$userId@example.com", "owner", true)

    @Test
    fun serverSettingsAndSessionReadBack() = runBlocking {
        store.save("https://home.example:8443/path", 8443, "pw")
        // The second save has no scheme and a null password. The asserts expect https and the port
        // to be kept, /path to be dropped, the earlier password to stay, and remember-login to be
        // on.
        store.save("home.example", 8443, null)
        assertEquals("https://home.example:8443", store.currentBaseUrl())
        assertEquals("8443", store.serverPortFlow.first())
        assertEquals("pw", store.passwordFlow.first())
        assertTrue(store.rememberLoginFlow.first())

        store.saveAuthSession(session("u1").toJson())
        // The session is stored as JSON text. currentAccountId and atlasTokenFlow are expected to
        // return its userId and its first field.
        assertEquals(session("u1"), StoredAccountSession.parse(store.authSessionFlow.first()))
        assertEquals("u1", store.currentAccountId())
        assertEquals("a.b.c", store.atlasTokenFlow.first())

        val sources = listOf(BackupSource("saf:x", BackupSourceKind.SAF_TREE, "content://x", "X"))
        store.setBackupSources(sources)
        assertEquals(sources, store.backupSourcesFlow.first())
    }

    @Test
    fun secretsAreStoredEncryptedAndReadBack() = runBlocking {
        // The email goes in padded and mixed-case. savedLoginEmail is expected to give it back
        // trimmed and lower-cased.
        store.saveLoginCredentials(" Me@Example.com ", "secret-pass")
        // Reads the raw preference past the store, so the check sees exactly what was written to
        // disk.
        val raw = context.dataStore.data.first()[SettingsStore.Keys.ACCOUNT_PASSWORD].orEmpty()
        assertFalse(raw.contains("secret-pass"))
        assertTrue(store.secrets.isEncrypted(raw))
        // A second store reads it with the key kept in the app's storage.
        assertEquals("secret-pass", SecureSecretStore(context).decrypt(raw))
        assertEquals("me@example.com", store.savedLoginEmail())
        // decrypt returns text that is not ciphertext unchanged, and an empty string stays empty.
        assertEquals("legacy plain", store.secrets.decrypt("legacy plain"))
        assertEquals("", store.secrets.decrypt(""))
    }

    @Test
    fun accountMigrationMovesOnlyLegacyHistory() = runBlocking {
        fun messages(text: String) = JSONArray().put(JSONObject().put("fromUser", true).put("text", text))
        // History is one JSON object keyed by conversation: "default" has no account prefix, while
        // "u2:default" already belongs to u2.
        val history = JSONObject().put("default", messages("legacy")).put("u2:default", messages("other"))
        context.dataStore.edit { it[SettingsStore.Keys.CHAT_HISTORY] = store.secrets.encrypt(history.toString()) }

        store.saveAuthSession(session("u1").toJson())
        // Migration runs while u1 is signed in, so only the unprefixed entry moves to u1. The u2
        // entry stays under u2, as the load after switching to u2 shows.
        store.completeAccountMigration()
        assertEquals(listOf("legacy"), store.loadChatHistory("default").map { it.text })

        store.saveAuthSession(session("u2").toJson())
        assertEquals(listOf("other"), store.loadChatHistory("default").map { it.text })
    }
}
