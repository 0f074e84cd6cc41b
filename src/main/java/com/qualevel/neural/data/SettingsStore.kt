/*
 * Keeps the app's connection, account, voice-profile, backup, build and chat-history settings in
 * one Preferences DataStore. Each read goes through a Flow mapped from `dataStore.data`, or
 * through a one-shot `first()` on such a flow. Each write is a single `edit` transaction.
 * Sensitive values are stored as `secrets.encrypt` output and decrypted on read. Per-account data
 * (voice profiles, backup settings, chat history, active build) is keyed by the `user_id` taken
 * from the decrypted auth session, so most account-scoped writes do nothing while signed out. Host
 * and port values always pass through `repairServerPreference`, and every connection write stores
 * HTTPS as true.
 */
package com.qualevel.neural.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.qualevel.neural.backup.BackupAutomaticMode
import com.qualevel.neural.backup.BackupJson
import com.qualevel.neural.backup.BackupSource
import java.net.URI
import java.util.UUID
import kotlin.sequences.asSequence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate is declared once at top level because the DataStore library allows only one active
 * instance per file name; every member below shares this instance.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "atlas_settings")

/**
 * All getters derive from the same preferences snapshot stream, so a flow re-emits after any
 * `edit`, even one that touches unrelated keys.
 */
class SettingsStore(private val context: Context) : AccountSessionStore {
    // Each session, credential, profile map, backup map, build and history value is written
    // through `encrypt` and read through `decrypt`, so stored strings are never used directly as
    // JSON.
    internal val secrets = SecureSecretStore(context)
    internal val defaultUri = URI("https://assistant-host.example")

    // A missing host falls back to `LEGACY_DEFAULT_HOST` before sanitizing, so the flow always
    // emits a sanitized host string.
    val hostFlow: Flow<String> =
        context.dataStore.data.map {
            sanitizeHost(it[Keys.HOST] ?: LEGACY_DEFAULT_HOST)
        }
    // The stored port is a string, so it is parsed and range-checked here: "70000" parses but
    // fails the 1..65535 check and gives 443, and "abc" fails to parse and also gives 443.
    val portFlow: Flow<Int> =
        context.dataStore.data.map {
            (it[Keys.PORT] ?: "443")
                .toIntOrNull()
                ?.takeIf { port -> port in 1..65_535 }
                ?: 443
        }
    val httpsFlow: Flow<Boolean> =
        context.dataStore.data.map { true }
    val serverHostFlow: Flow<String> get() = hostFlow
    val serverPortFlow: Flow<String> = portFlow.map { it.toString() }
    val useHttpsFlow: Flow<Boolean> get() = httpsFlow
    val passwordFlow: Flow<String> =
        context.dataStore.data.map { secrets.decrypt(it[Keys.PASSWORD] ?: "") }
    override val authSessionFlow: Flow<String> =
        context.dataStore.data.map { secrets.decrypt(it[Keys.AUTH_SESSION] ?: "") }
    val savedLoginEmailFlow: Flow<String> =
        context.dataStore.data.map { secrets.decrypt(it[Keys.ACCOUNT_EMAIL] ?: "") }
    val savedLoginPasswordFlow: Flow<String> =
        context.dataStore.data.map { secrets.decrypt(it[Keys.ACCOUNT_PASSWORD] ?: "") }
    val rememberLoginFlow: Flow<Boolean> =
        SettingsStoreRememberLoginFlow(context.dataStore.data)
    val onboardedFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.ONBOARDED] ?: false }
    // A missing lock flag reads as unlocked, and a missing revision reads as 0.
    val installationPolicyFlow: Flow<CachedInstallationPolicy> =
        context.dataStore.data.map { preferences ->
            CachedInstallationPolicy(
                locked = preferences[Keys.INSTALLATION_LOCKED] ?: false,
                revision = preferences[Keys.INSTALLATION_POLICY_REVISION] ?: 0L
            )
        }
    val backupSourcesFlow: Flow<List<BackupSource>> =
        backupSourcesFlow(context.dataStore.data)
    val backupAutomaticModeFlow: Flow<BackupAutomaticMode> =
        backupModeFlow(context.dataStore.data)
    // `accountId` returns "" when there is no readable session, and `profileForAccount` then
    // returns an empty object, so the flow emits an empty id while signed out.
    val profileIdFlow: Flow<String> =
        context.dataStore.data.map {
            val account = accountId(it[Keys.AUTH_SESSION] ?: "")
            profileForAccount(it[Keys.PROFILE_MAP] ?: "", account).optString("")
        }
    val profileNameFlow: Flow<String> =
        context.dataStore.data.map {
            val account = accountId(it[Keys.AUTH_SESSION] ?: "")
            profileForAccount(it[Keys.PROFILE_MAP] ?: "", account).optString("name")
        }
    val cloudBridgeAskedFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.CLOUD_BRIDGE_ASKED] ?: false }
    val cloudBridgeAcceptedFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.CLOUD_BRIDGE_ACCEPTED] ?: false }
    val heyAtlasListenFlow: Flow<Boolean> =
        context.dataStore.data.map { it[Keys.HEY_ATLAS_LISTEN] ?: false }

    /** The bearer token of the signed-in account session; "" when signed out. */
    val atlasTokenFlow: Flow<String> =
        authSessionFlow.map { StoredAccountSession.parse(it)?.accessToken.orEmpty() }

    // Both flags are written in one transaction, so observers never see "asked" without the
    // matching "accepted" value.
    suspend fun setCloudBridgeConsent(asked: Boolean = true, accepted: Boolean) {
        context.dataStore.edit {
            it[Keys.CLOUD_BRIDGE_ASKED] = asked
            it[Keys.CLOUD_BRIDGE_ACCEPTED] = accepted
        }
    }

    suspend fun setHeyAtlasListen(enabled: Boolean) {
        context.dataStore.edit {
            it[Keys.HEY_ATLAS_LISTEN] = enabled
        }
    }

    suspend fun setOnboarded(value: Boolean) =
        context.dataStore.edit { it[Keys.ONBOARDED] = value }.let { }

    // The first read is a fast path that avoids an edit transaction once an id exists.
    suspend fun installationId(): String {
        val preferences = context.dataStore.data.first()
        val current = preferences[Keys.INSTALLATION_ID].orEmpty()
        if (current.isNotBlank()) return current

        var created = ""
        // The blank check is repeated inside the transaction because DataStore serializes edits;
        // two concurrent first calls both reach this point, but only the first writes a UUID and
        // the second reads it back.
        context.dataStore.edit { mutable ->
            var existing = mutable[Keys.INSTALLATION_ID].orEmpty()
            if (existing.isBlank()) {
                existing = UUID.randomUUID().toString()
                mutable[Keys.INSTALLATION_ID] = existing
            }
            created = existing
        }
        return created
    }

    // Lock flag and revision are written together, so `installationPolicyFlow` never emits a lock
    // from one policy paired with another policy's revision.
    suspend fun saveInstallationPolicy(policy: CachedInstallationPolicy) {
        context.dataStore.edit { preferences ->
            preferences[Keys.INSTALLATION_LOCKED] = policy.locked
            preferences[Keys.INSTALLATION_POLICY_REVISION] = policy.revision
        }
    }

    suspend fun currentInstallationPolicy(): CachedInstallationPolicy =
        installationPolicyFlow.first()

    // Returns "" when there is no session or it cannot be decrypted and parsed.
    suspend fun currentAccountId(): String {
        val session = context.dataStore.data.first()[Keys.AUTH_SESSION] ?: ""
        return accountId(session)
    }

    // Sources for all accounts live in one encrypted JSON object keyed by account id; only this
    // account's entry is replaced. A corrupt or missing blob is treated as an empty map, so the
    // other accounts' entries are lost in that case.
    suspend fun setBackupSources(sources: List<BackupSource>) {
        context.dataStore.edit { preferences ->
            val account = accountId(preferences[Keys.AUTH_SESSION] ?: "")
            // Signed out there is no key to file the value under, so the edit commits with no
            // change.
            if (account.isBlank()) return@edit
            val mapped = decryptedObject(preferences[Keys.BACKUP_SOURCES] ?: "")
            mapped.put(account, BackupJson.sources(sources))
            preferences[Keys.BACKUP_SOURCES] = secrets.encrypt(mapped.toString())
        }
    }

    // Uses the same per-account map pattern as `setBackupSources`; the enum's `name` is stored so
    // the mode survives reordering of the enum.
    suspend fun setBackupAutomaticMode(mode: BackupAutomaticMode) {
        context.dataStore.edit { preferences ->
            val account = accountId(preferences[Keys.AUTH_SESSION] ?: "")
            if (account.isBlank()) return@edit
            val mapped = decryptedObject(preferences[Keys.BACKUP_AUTOMATIC_MODE] ?: "")
            mapped.put(account, mode.name)
            preferences[Keys.BACKUP_AUTOMATIC_MODE] = secrets.encrypt(mapped.toString())
        }
    }

    // Replaces this account's whole profile entry (id and name) in the encrypted map read by
    // `profileIdFlow` and `profileNameFlow`.
    suspend fun saveVoiceProfile(profileId: String, name: String) {
        context.dataStore.edit { preferences ->
            val account = accountId(preferences[Keys.AUTH_SESSION] ?: "")
            if (account.isBlank()) return@edit
            val mapped = decryptedObject(preferences[Keys.PROFILE_MAP] ?: "")
            mapped.put(
                account,
                JSONObject().put("", profileId).put("name", name)
            )
            preferences[Keys.PROFILE_MAP] = secrets.encrypt(mapped.toString())
        }
    }

    // This method has no blank-account guard, so it always rewrites the map, even when no entry is
    // removed.
    suspend fun clearVoiceProfile() {
        context.dataStore.edit {
            val account = accountId(it[Keys.AUTH_SESSION] ?: "")
            val mapped = decryptedObject(it[Keys.PROFILE_MAP] ?: "")
            mapped.remove(account)
            it[Keys.PROFILE_MAP] = secrets.encrypt(mapped.toString())
        }
    }

    // The raw session JSON is encrypted whole. `accountId` and `atlasTokenFlow` both depend on it
    // decrypting back to JSON with a `user_id` field.
    override suspend fun saveAuthSession(value: String) {
        context.dataStore.edit { it[Keys.AUTH_SESSION] = secrets.encrypt(value) }
    }

    override suspend fun clearAuthSession() {
        context.dataStore.edit { it.remove(Keys.AUTH_SESSION) }
    }

    override suspend fun savedLoginEmail(): String = savedLoginEmailFlow.first()

    override suspend fun savedLoginPassword(): String = savedLoginPasswordFlow.first()

    // Setting remember-login and both encrypted credentials in one edit keeps the flag and the
    // stored values consistent.
    override suspend fun saveLoginCredentials(email: String, password: String) {
        // The email is trimmed and lowercased so the same account entered with different capitals
        // or stray spaces is saved identically; the password is kept exactly as typed.
        val normalizedEmail = email.trim().lowercase()
        context.dataStore.edit {
            it[Keys.REMEMBER_LOGIN] = true
            it[Keys.ACCOUNT_EMAIL] = secrets.encrypt(normalizedEmail)
            it[Keys.ACCOUNT_PASSWORD] = secrets.encrypt(password)
        }
    }

    // Removes both credentials, whereas `setRememberLogin(false)` below drops only the password
    // and keeps the email.
    override suspend fun clearLoginCredentials() {
        context.dataStore.edit {
            it[Keys.REMEMBER_LOGIN] = false
            it.remove(Keys.ACCOUNT_EMAIL)
            it.remove(Keys.ACCOUNT_PASSWORD)
        }
    }

    suspend fun setRememberLogin(remember: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[Keys.REMEMBER_LOGIN] = remember
            if (!remember) {
                preferences.remove(Keys.ACCOUNT_PASSWORD)
            }
        }
    }

    // Runs as one transaction: it drops the old server password, then moves the single-profile
    // keys and unscoped chat history under the signed-in account. If there is no readable session,
    // only the password removal happens.
    override suspend fun completeAccountMigration() {
        context.dataStore.edit { preferences ->
            preferences.remove(Keys.PASSWORD)

            val account = runCatching {
                JSONObject(secrets.decrypt(preferences[Keys.AUTH_SESSION] ?: ""))
                    .optString("user_id")
            }.getOrDefault("")
            // A missing or undecryptable history yields null, and the history part below is then
            // skipped instead of writing an empty object.
            val history = runCatching {
                JSONObject(secrets.decrypt(preferences[Keys.CHAT_HISTORY] ?: ""))
            }.getOrNull()

            if (account.isNotBlank()) {
                val profiles = decryptedObject(preferences[Keys.PROFILE_MAP] ?: "")
                // An existing entry for this account takes priority, so a profile saved after
                // sign-in is never overwritten by the legacy keys.
                if (!profiles.has(account)) {
                    val profileId = preferences[Keys.PROFILE_ID].orEmpty()
                    if (profileId.isNotBlank()) {
                        val profile = JSONObject()
                            .put("", profileId)
                            .put("name", preferences[Keys.PROFILE_NAME].orEmpty())
                        profiles.put(account, profile)
                        preferences[Keys.PROFILE_MAP] = secrets.encrypt(profiles.toString())
                    }
                }
                // The legacy keys are removed even when nothing was copied, for example when the
                // account already had a map entry or the legacy id was blank.
                preferences.remove(Keys.PROFILE_ID)
                preferences.remove(Keys.PROFILE_NAME)
            }

            // History keys already owned by this account (equal to its id or prefixed with "id:")
            // are skipped. Each remaining key that passes `legacyKeyFilter` is renamed to
            // "account:key"; for example, with account "u1" the key "default" becomes
            // "u1:default", the key format `loadChatHistory` builds.
            if (account.isNotBlank() && history != null) {
                // `toList` copies the keys first because the loop puts into and removes from the
                // same object it is iterating.
                history.keys()
                    .asSequence()
                    .filterNot { key -> key == account || key.startsWith("$account:") }
                    .filter(legacyKeyFilter(account))
                    .toList()
                    .forEach { legacyProfile ->
                        val namespaced = "$account:$legacyProfile"
                        // A legacy value that is not an array is replaced with an empty array
                        // under the new key, so that conversation's messages are dropped.
                        val value = history.optJSONArray(legacyProfile) ?: JSONArray()
                        history.put(namespaced, value)
                        history.remove(legacyProfile)
                    }
                preferences[Keys.CHAT_HISTORY] = secrets.encrypt(history.toString())
            }
        }
    }

    // Rewrites the stored host and port through `repairServerPreference` and forces HTTPS on,
    // whatever was stored before.
    override suspend fun prepareSecureAccountTransport() {
        context.dataStore.edit { preferences ->
            val repaired = repairServerPreference(
                preferences[Keys.HOST].orEmpty(),
                preferences[Keys.PORT]?.toIntOrNull()
            )
            preferences[Keys.HOST] = repaired.host
            preferences[Keys.PORT] = repaired.port.toString()
            preferences[Keys.HTTPS] = true
        }
    }

    override suspend fun forcePublicServer() {
        applyConnection(ServerConnection(PUBLIC_SERVER_HOST, 443, true))
    }

    // Candidates are tried in order: the public host, then the 9443 entry, then the current
    // settings, with duplicates by "host:port" removed. Each candidate is written before `ping`
    // runs, so `ping` must read the stored connection.
    override suspend fun autoSelectReachableServer(ping: suspend () -> ApiResult): Boolean {
        val currentHost = hostFlow.first()
        val currentPort = portFlow.first()
        val currentHttps = httpsFlow.first()
        val current = ServerConnection(currentHost, currentPort, currentHttps)
        val candidates = listOf(
            ServerConnection(PUBLIC_SERVER_HOST, 443, true),
            ServerConnection("", 9443, true),
            current
        ).distinctBy { "${it.host}:${it.port}" }
        // When every ping fails, the last candidate tried stays stored. If the current settings
        // duplicate an earlier candidate, that last candidate is the second list entry, not the
        // current settings.
        for (candidate in candidates) {
            applyConnection(candidate)
            // Only `ApiResult.Success` counts; any other result moves on to the next candidate.
            if (ping() is ApiResult.Success) return true
        }
        return false
    }

    // The HTTPS flag on the given connection is ignored; true is always stored.
    suspend fun applyConnection(connection: ServerConnection) {
        val repaired = repairServerPreference(connection.host, connection.port)
        context.dataStore.edit {
            it[Keys.HOST] = repaired.host
            it[Keys.PORT] = repaired.port.toString()
            it[Keys.HTTPS] = true
        }
    }

    // Encrypts in place each of the five values that is non-empty and not recognised by
    // `isEncrypted`. Values that check already recognises are left unchanged, so repeated runs do
    // not re-encrypt them.
    suspend fun migrateLegacySecrets() {
        context.dataStore.edit {
            val legacyPassword = it[Keys.PASSWORD].orEmpty()
            if (legacyPassword.isNotEmpty() && !secrets.isEncrypted(legacyPassword)) {
                it[Keys.PASSWORD] = secrets.encrypt(legacyPassword)
            }
            val history = it[Keys.CHAT_HISTORY].orEmpty()
            if (history.isNotEmpty() && !secrets.isEncrypted(history)) {
                it[Keys.CHAT_HISTORY] = secrets.encrypt(history)
            }
            val session = it[Keys.AUTH_SESSION].orEmpty()
            if (session.isNotEmpty() && !secrets.isEncrypted(session)) {
                it[Keys.AUTH_SESSION] = secrets.encrypt(session)
            }
            val email = it[Keys.ACCOUNT_EMAIL].orEmpty()
            if (email.isNotEmpty() && !secrets.isEncrypted(email)) {
                it[Keys.ACCOUNT_EMAIL] = secrets.encrypt(email)
            }
            val password = it[Keys.ACCOUNT_PASSWORD].orEmpty()
            if (password.isNotEmpty() && !secrets.isEncrypted(password)) {
                it[Keys.ACCOUNT_PASSWORD] = secrets.encrypt(password)
            }
        }
    }

    // The value is truncated to fixed lengths (80, 20 and 80 characters), and a blank kind is
    // stored as "android". The owning account id is stored with it so `loadActiveBuild` can reject
    // another account's build.
    suspend fun saveActiveBuild(jobId: String, kind: String, profileId: String) {
        if (jobId.isBlank()) return
        context.dataStore.edit { preferences ->
            val account = accountId(preferences[Keys.AUTH_SESSION] ?: "")
            if (account.isBlank()) return@edit
            val value = JSONObject()
                .put("jobId", jobId.take(80))
                .put("kind", kind.take(20).ifBlank { "android" })
                .put("profileId", profileId.take(80))
                .put("accountId", account)
                .put("savedAt", System.currentTimeMillis())
            preferences[Keys.ACTIVE_BUILD] = secrets.encrypt(value.toString())
        }
    }

    // Returns null when nothing is stored, when signed out, when decryption or parsing fails, when
    // the job id is blank, or when the stored account differs from the current one. Otherwise it
    // returns the job id, the kind (blank kind read as "android") and the profile id.
    suspend fun loadActiveBuild(): Triple<String, String, String>? {
        val preferences = context.dataStore.data.first()
        val encrypted = preferences[Keys.ACTIVE_BUILD].orEmpty()
        if (encrypted.isBlank()) return null
        return runCatching {
            val account = accountId(preferences[Keys.AUTH_SESSION] ?: "")
            if (account.isBlank()) return@runCatching null
            val value = JSONObject(secrets.decrypt(encrypted))
            val id = value.optString("jobId").trim()
            if (value.optString("accountId") == account && id.isNotBlank()) {
                Triple(id, value.optString("kind").ifBlank { "android" },
                    value.optString("profileId"))
            } else null
        }.getOrNull()
    }

    suspend fun clearActiveBuild() {
        context.dataStore.edit { it.remove(Keys.ACTIVE_BUILD) }
    }

    // Reads the array under "account:profile", using "default" for a blank profile id. Any
    // decryption or parse failure, or no signed-in account, gives an empty list.
    suspend fun loadChatHistory(profileId: String): List<StoredChatMessage> {
        val preferences = context.dataStore.data.first()
        val encrypted = preferences[Keys.CHAT_HISTORY].orEmpty()
        if (encrypted.isBlank()) return emptyList()
        return runCatching {
            val root = JSONObject(secrets.decrypt(encrypted))
            val account = JSONObject(
                secrets.decrypt(preferences[Keys.AUTH_SESSION].orEmpty())
            ).optString("user_id")
            if (account.isBlank()) return@runCatching emptyList()
            val key = "$account:${profileId.ifBlank { "default" }}"
            val array = root.optJSONArray(key) ?: JSONArray()
            buildList {
                for (index in 0 until array.length()) {
                    val value = array.optJSONObject(index)
                    // Non-object entries and messages whose trimmed text is blank are skipped, so
                    // the list can be shorter than the stored array.
                    if (value != null) {
                        val text = value.optString("text").trim()
                        if (text.isNotBlank()) {
                            add(
                                StoredChatMessage(
                                    fromUser = value.optBoolean("fromUser"),
                                    text = text,
                                    researched = value.optBoolean("researched", false),
                                    sources = ChatJson.sources(value.optJSONArray("sources")),
                                    websitePreview = ChatJson.websitePreview(
                                        value.optJSONObject("website_preview")
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }.getOrDefault(emptyList())
    }

    // Replaces the whole array for this account and profile and leaves other keys in the history
    // object untouched. A corrupt history blob is replaced by a fresh object, which discards every
    // other conversation.
    suspend fun saveChatHistory(profileId: String, messages: List<StoredChatMessage>) {
        context.dataStore.edit { preferences ->
            val account = runCatching {
                JSONObject(secrets.decrypt(preferences[Keys.AUTH_SESSION] ?: ""))
                    .optString("user_id")
            }.getOrDefault("")
            if (account.isBlank()) return@edit
            val root = runCatching {
                JSONObject(secrets.decrypt(preferences[Keys.CHAT_HISTORY] ?: ""))
            }.getOrNull() ?: JSONObject()
            val array = JSONArray()
            // Only the last 40 messages are kept. For each, the first 8 sources are considered,
            // and a source is dropped when `ChatJson.safeHttpUrl` returns null. Text is capped at
            // 4000 characters and source titles at 160.
            messages.takeLast(40).forEach { message ->
                val sourceArray = JSONArray()
                message.sources.take(8).forEach { source ->
                    val url = ChatJson.safeHttpUrl(source.url)
                    if (url != null) {
                        sourceArray.put(
                            JSONObject()
                                .put("title", source.title.take(160))
                                .put("url", url)
                        )
                    }
                }
                val value = JSONObject()
                    .put("fromUser", message.fromUser)
                    .put("text", message.text.take(4000))
                    .put("researched", message.researched)
                    .put("sources", sourceArray)
                // A preview is saved only when its HTML is non-blank, with HTML capped at 80,000
                // characters, so an empty preview reads back as none.
                message.websitePreview?.takeIf { it.html.isNotBlank() }?.let {
                    value.put(
                        "website_preview",
                        JSONObject()
                            .put("title", it.title.take(80))
                            .put("html", it.html.take(80_000))
                            .put("url", it.url.take(500))
                            .put("", it.id.take(80))
                    )
                }
                array.put(value)
            }
            root.put("$account:${profileId.ifBlank { "default" }}", array)
            preferences[Keys.CHAT_HISTORY] = secrets.encrypt(root.toString())
        }
    }

    /** HTTPS stays enforced whatever https says; a null password keeps the stored one. */
    suspend fun save(host: String, port: Int, password: String? = null, https: Boolean = true) {
        // Hard-coded HTTPS overrides the `https` argument; the same value is passed to
        // `savePrefs`.
        val useHttps = true
        val repaired = repairServerPreference(host, port)
        // Port 9988 and the known hosts are mapped to their fixed HTTPS ports.
        val usePort = when {
            // For example, port 9988 on the legacy host becomes 9443, and port 9988 on any other
            // host becomes 443. The public host always ends on 443, and the legacy host given 443
            // is moved to 9443.
            repaired.port == 9988 && repaired.host == LEGACY_DEFAULT_HOST -> 9443
            repaired.port == 9988 -> 443
            repaired.host == PUBLIC_SERVER_HOST -> 443
            repaired.host == LEGACY_DEFAULT_HOST && repaired.port == 443 -> 9443
            else -> repaired.port
        }
        context.dataStore.edit {
            it.savePrefs(repaired, usePort, useHttps, password, this)
        }
    }

    // Reads host, port and scheme as three separate snapshots, so an edit landing between the
    // reads could mix old and new values.
    override suspend fun currentBaseUrl(): String {
        val host = hostFlow.first()
        val port = portFlow.first()
        val https = httpsFlow.first()
        return buildBaseUrl(host, port, https)
    }

    /** The base URL and whether it uses HTTPS. */
    suspend fun resolvedBaseUrl(): Pair<String, Boolean> = currentBaseUrl() to httpsFlow.first()

    suspend fun currentWsUrl(): String {
        val host = hostFlow.first()
        val port = portFlow.first()
        val https = httpsFlow.first()
        return buildWsUrl(host, port, https)
    }

    // Any decryption or JSON failure, including an empty input, returns "". Callers treat "" as
    // signed out.
    internal fun accountId(encryptedSession: String): String = runCatching {
        JSONObject(secrets.decrypt(encryptedSession)).optString("user_id")
    }.getOrDefault("")

    // Falls back to an empty object on failure, so callers that then write back replace corrupt
    // data instead of failing.
    internal fun decryptedObject(value: String): JSONObject =
        runCatching { JSONObject(secrets.decrypt(value)) }.getOrDefault(JSONObject())

    // A blank account id, a missing entry or a non-object entry all return an empty object, so
    // `optString` on the result gives "".
    internal fun profileForAccount(value: String, accountId: String): JSONObject {
        if (accountId.isBlank()) return JSONObject()
        return decryptedObject(value).optJSONObject(accountId) ?: JSONObject()
    }

    // These string names are the persisted storage keys; renaming one orphans the data already
    // saved under it.
    internal object Keys {
        val HOST = stringPreferencesKey("server_host")
        val PORT = stringPreferencesKey("server_port")
        val HTTPS = booleanPreferencesKey("server_https")
        val PASSWORD = stringPreferencesKey("server_password")
        val ONBOARDED = booleanPreferencesKey("onboarded")
        val PROFILE_ID = stringPreferencesKey("voice_profile_id")
        val PROFILE_NAME = stringPreferencesKey("voice_profile_name")
        val PROFILE_MAP = stringPreferencesKey("account_voice_profiles")
        val CLOUD_BRIDGE_ASKED = booleanPreferencesKey("cloud_bridge_asked")
        val CLOUD_BRIDGE_ACCEPTED = booleanPreferencesKey("cloud_bridge_accepted")
        val HEY_ATLAS_LISTEN = booleanPreferencesKey("hey_atlas_listen")
        val CHAT_HISTORY = stringPreferencesKey("chat_history")
        val ACTIVE_BUILD = stringPreferencesKey("active_build_job")
        val AUTH_SESSION = stringPreferencesKey("account_auth_session")
        val ACCOUNT_EMAIL = stringPreferencesKey("account_login_email")
        val ACCOUNT_PASSWORD = stringPreferencesKey("account_login_password")
        val REMEMBER_LOGIN = booleanPreferencesKey("account_remember_login")
        val INSTALLATION_ID = stringPreferencesKey("installation_id")
        val INSTALLATION_LOCKED = booleanPreferencesKey("installation_locked")
        val INSTALLATION_POLICY_REVISION = longPreferencesKey("installation_policy_revision")
        val BACKUP_SOURCES = stringPreferencesKey("phone_backup_sources")
        val BACKUP_AUTOMATIC_MODE = stringPreferencesKey("phone_backup_automatic_mode")
    }

    companion object {
        fun buildBaseUrl(host: String, port: Int, https: Boolean): String {
            val repaired = repairServerPreference(
                host,
                port
            )
            val scheme = if (https) "https" else "http"
            return "$scheme://${authority(repaired.host, repaired.port, https)}"
        }

        fun buildWsUrl(host: String, port: Int, https: Boolean): String {
            val repaired = repairServerPreference(
                host,
                port
            )
            val scheme = if (https) "" else ""
            return "$scheme://${authority(repaired.host, repaired.port, https)}"
        }

        /**
         * A sanitized host that contains ':' but no '.' is treated as an IPv6 literal and
         * bracketed, so "::1" becomes "[::1]". The port is appended only when it differs from 443
         * (secure) or 80, so port 8443 becomes "[::1]:8443".
         */
        private fun authority(host: String, port: Int, secure: Boolean): String {
            val safeHost = sanitizeHost(host)
            val displayHost = when {
                safeHost.contains(':') && !safeHost.contains('.') -> "[$safeHost]"
                else -> safeHost
            }
            val protocolDefault = if (secure) 443 else 80
            return if (port == protocolDefault) displayHost else "$displayHost:$port"
        }

        const val LEGACY_DEFAULT_HOST = ""
        const val PUBLIC_SERVER_HOST = "assistant-host.example"
        const val DEFAULT_HOST = PUBLIC_SERVER_HOST
        const val DEFAULT_LAN_HOST = LEGACY_DEFAULT_HOST
        const val DEFAULT_PORT = 9443

        /**
         * Returns a replacement 9443 HTTPS connection only for the legacy host when HTTPS is off
         * or the port is not 9443. Null means keep the current settings; it is also returned for
         * any other host.
         */
        fun migrateLegacyDefault(
            host: String?,
            port: Int?,
            https: Boolean?
        ): ServerConnection? {
            // The host is compared after trimming, so surrounding spaces still match the legacy
            // host.
            if (host?.trim() != LEGACY_DEFAULT_HOST) return null
            if (https == false) return ServerConnection("", 9443, true)
            if (port == null || port != 9443) return ServerConnection("", 9443, true)
            return null
        }

        fun sanitizeHost(raw: String): String {
            // Brackets are stripped first so a bracketed IPv6 literal is compared and stored
            // without them; `authority` adds them back when building URLs.
            val trimmed = raw.trim().removePrefix("[").removeSuffix("]")
            // A blank or empty input falls back to the public host.
            if (trimmed.isEmpty()) return PUBLIC_SERVER_HOST

            val candidate = when {
                trimmed.contains("://") -> trimmed
                trimmed.startsWith("https:", ignoreCase = true) ||
                    trimmed.startsWith("http:", ignoreCase = true) ->
                    trimmed.replaceFirst(Regex("(?i)^https?:"), "https://")
                else -> return trimmed.trimEnd(*charArrayOf())
            }

            // When URI parsing finds no host, the text before the first '/' is used, with anything
            // up to '@' removed. A parse exception falls back to the public host.
            return runCatching {
                URI(candidate).host
                    ?.takeIf { it.isNotBlank() }
                    ?: trimmed.substringBefore('/').substringAfter('@')
            }.getOrDefault(PUBLIC_SERVER_HOST).trim().trimEnd(*charArrayOf())
        }

        /**
         * The port comes from the argument when it is positive; otherwise it is read from a
         * URL-style host string. `URI.port` returns -1 when absent, and the `takeIf` turns that
         * into null.
         */
        fun repairServerPreference(host: String, port: Int?): ServerConnection {
            val safeHost = sanitizeHost(host)
            val parsed = when {
                port != null && port > 0 -> port
                host.trim().contains("://") -> runCatching {
                    URI(
                        if (host.contains("://")) host.trim() else "https://${host.trim()}"
                    ).port
                }.getOrNull()?.takeIf { it > 0 }
                else -> null
            }
            // The public host is pinned to 443 whatever was given. The legacy host keeps a parsed
            // port or defaults to 9443, and any other host keeps its parsed port or defaults to
            // 443; for example, an unknown host with port 0 and no scheme ends on 443.
            val safePort = when {
                safeHost == PUBLIC_SERVER_HOST -> 443
                safeHost == LEGACY_DEFAULT_HOST -> parsed?.takeIf { it > 0 } ?: 9443
                parsed != null && parsed > 0 -> parsed
                else -> 443
            }
            return ServerConnection(safeHost, safePort, true)
        }
    }
}
