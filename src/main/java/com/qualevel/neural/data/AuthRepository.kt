package com.qualevel.neural.data

import com.qualevel.neural.bridge.SupabaseBridge
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Whether [token], with an optional "Bearer " prefix, looks like a JWT:
 * exactly two dots and at least 120 characters.
 */
private fun isLikelySupabaseAccessToken(token: String): Boolean {
    val jwt = token.trim().removePrefix("Bearer ").trim()
    // The prefix match is case-sensitive, and the length excludes the removed prefix.
    return jwt.count { it == '.' } == 2 && jwt.length >= 120
}

/**
 * Holds the account session and publishes it through state. Every public method except showSignIn
 * and checkConnection runs under mutex. The *Locked helpers assume the caller already holds it, so they must never
 * call a public method: kotlinx Mutex is not reentrant.
 */
class AuthRepository(
    private val settingsStore: AccountSessionStore,
    internal val atlasApi: AtlasAccountGateway,
    private val nowSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val supabaseUrl: String = "https://atlas-auth.example",
    private val publishableKey: String = "SUPABASE_PUBLISHABLE_KEY_PLACEHOLDER",
    private val restoreTimeoutMillis: Long = 45_000L,
    client: OkHttpClient? = null
) {
    private val mutex = Mutex()
    private val _state = MutableStateFlow<AccountState>(AccountState.Restoring)
    val state: StateFlow<AccountState> = _state.asStateFlow()

    private val client = client ?: OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(55, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private var session: StoredAccountSession? = null

    init {
        // The bound refresher takes the mutex itself. It can therefore only complete once no other
        // locked call is in progress.
        atlasApi.bindAccountSessionRefresher { ensureAtlasSession() }
    }

    suspend fun restore() {
        try {
            // The timeout covers waiting for the lock as well as every network call inside it. The
            // default of 45 s can end restore before a single request reaches its own 60 s call
            // timeout.
            withTimeout(restoreTimeoutMillis) {
                mutex.withLock {
                    val stored = StoredAccountSession.parse(settingsStore.authSessionFlow.first())
                    val restored = stored?.let {
                        session = it
                        refreshLocked()
                    }
                    // restored is null when nothing was stored, so that case also falls through to
                    // the saved credentials.
                    if (restored !is ApiResult.Success) {
                        val saved = trySavedCredentialsLocked()
                        if (saved !is ApiResult.Success) {
                            // No stored session means a plain sign-out with no message. An expired
                            // session gets a message but keeps the saved credentials.
                            if (stored == null) {
                                _state.value = AccountState.SignedOut()
                            } else {
                                clearLocked(
                                    "Your Atlas session expired. Sign in again.",
                                    clearCredentials = false
                                )
                            }
                        }
                    }
                }
            }
        } catch (timeout: TimeoutCancellationException) {
            // This must be caught before CancellationException because
            // TimeoutCancellationException is a subclass. 408 selects the connection guidance in
            // showRestoreFailure.
            showRestoreFailure(
                ApiResult.Error(
                    "The account service did not respond in time.",
                    408
                )
            )
        } catch (error: CancellationException) {
            // Other cancellations are rethrown so that the catch below cannot swallow them.
            throw error
        } catch (error: Exception) {
            showRestoreFailure(
                ApiResult.Error(
                    error.message ?: "The saved account session could not be read."
                )
            )
        }
    }

    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        rememberCredentials: Boolean = true
    ): ApiResult = mutex.withLock {
        // Emails are trimmed and lowercased everywhere so that saved credentials match what was
        // sent.
        val normalizedEmail = email.trim().lowercase()
        if (!normalizedEmail.contains("@")) {
            return ApiResult.Error("Enter a valid email address.", 400)
        }
        if (password.length < 8) {
            return ApiResult.Error("Use at least 8 characters for your password.", 400)
        }
        val body = JSONObject()
            .put("email", normalizedEmail)
            .put("password", password)
            .put("data", JSONObject().put("display_name", displayName.trim().take(80)))
        val registration = authRequest("/auth/v1/signup", body)
        if (registration is ApiResult.Error) return registration
        val json = (registration as ApiResult.Success).json ?: JSONObject()
        val registered = sessionFromAuth(json, normalizedEmail)
        // A usable session from signup means no confirmation is pending. Null means the address
        // still has to be confirmed.
        if (registered != null) {
            session = registered
            return exchangeLocked(registered).also { result ->
                if (result is ApiResult.Success) {
                    rememberCredentialsOrClear(
                        normalizedEmail,
                        password,
                        rememberCredentials
                    )
                }
            }
        }
        // Credentials are kept before confirmation so that trySavedCredentialsLocked can sign in
        // after the email is confirmed.
        if (rememberCredentials) {
            settingsStore.saveLoginCredentials(normalizedEmail, password)
        }
        _state.value = AccountState.AwaitingConfirmation(normalizedEmail)
        return ApiResult.Success(
            """{"ok":true,"confirmation_required":true}""",
            JSONObject().put("ok", true).put("confirmation_required", true)
        )
    }

    suspend fun signIn(
        email: String,
        password: String,
        rememberCredentials: Boolean = true
    ): ApiResult = mutex.withLock {
        // The old session is dropped first so that a failed sign-in never leaves the previous
        // account's session in place.
        settingsStore.clearAuthSession()
        session = null
        settingsStore.prepareSecureAccountTransport()
        settingsStore.autoSelectReachableServer {
            atlasApi.probeServer().reachable
        }
        return signInWithPasswordLocked(email, password).also { result ->
            if (result is ApiResult.Success) {
                rememberCredentialsOrClear(
                    email.trim().lowercase(),
                    password,
                    rememberCredentials
                )
            }
        }
    }

    suspend fun login(email: String, password: String, rememberCredentials: Boolean = true): ApiResult =
        signIn(email, password, rememberCredentials)

    suspend fun forgotPassword(email: String): ApiResult = sendPasswordReset(email)

    /**
     * Tests the account service: true when its health check answers OK, false when it answers but
     * is not ready yet; an Error when it cannot be reached.
     */
    suspend fun checkConnection(): TypedApiResult<Boolean> = withContext(Dispatchers.IO) {
        if (!supabaseUrl.startsWith("https://") && !supabaseUrl.startsWith("http://localhost")) {
            return@withContext TypedApiResult.Error("Atlas account service is not configured.", 503)
        }
        val request = Request.Builder()
            .url(supabaseUrl.trimEnd('/') + "/auth/v1/health")
            .header("apikey", publishableKey)
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response -> TypedApiResult.Success(response.isSuccessful) }
        } catch (error: Exception) {
            TypedApiResult.Error(error.message?.ifBlank { null } ?: "Account service is unavailable.")
        }
    }

    suspend fun sendPasswordReset(email: String): ApiResult = mutex.withLock {
        val normalizedEmail = email.trim().lowercase()
        val body = JSONObject().put("email", normalizedEmail)
        authRequest("/auth/v1/recover", body)
    }

    suspend fun ensureAtlasSession(): ApiResult = mutex.withLock {
        val current = session ?: StoredAccountSession.parse(settingsStore.authSessionFlow.first())
        if (current == null) {
            val saved = trySavedCredentialsLocked()
            if (saved is ApiResult.Success) return saved
            return ApiResult.Error("Sign in to your Atlas account.", 401)
        }
        session = current
        // The current token is reused only if more than 60 s remain. With now = 1000, expiresAt
        // 1061 is reused and 1060 is refreshed.
        if (current.accessToken.isNotBlank() && current.expiresAt > nowSeconds() + 60) {
            return exchangeLocked(current)
        }
        val refreshed = refreshLocked()
        if (refreshed !is ApiResult.Error) {
            return exchangeLocked(session ?: return ApiResult.Error("Sign in again.", 401))
        }
        // If the saved password also fails, the refresh error is returned, not the saved-login
        // error.
        val saved = trySavedCredentialsLocked()
        return if (saved is ApiResult.Success) saved else refreshed
    }

    suspend fun signOut() = mutex.withLock {
        // The token is captured first because clearLocked nulls session.
        val token = session?.accessToken.orEmpty()
        // Remote logout failures are ignored so that the local state is always cleared.
        runCatching { atlasApi.logoutAccount() }
        if (token.isNotBlank()) {
            runCatching {
                authRequest("/auth/v1/logout", JSONObject(), accessToken = token)
            }
        }
        clearLocked()
    }

    suspend fun clearSavedLogin() = mutex.withLock {
        // Unlike signOut, this also removes the saved email and password.
        clearLocked(clearCredentials = true)
    }

    fun showSignIn(message: String = "") {
        _state.value = AccountState.SignedOut(message)
    }

    private fun showRestoreFailure(error: ApiResult.Error) {
        val guidance = when (error.code) {
            401, 403 -> "Your saved Atlas session is no longer valid. Sign in again."
            else -> "Atlas could not restore your account. Check your connection and sign in again."
        }
        // trim drops the trailing space when the error message is empty.
        _state.value = AccountState.SignedOut(
            "$guidance ${error.message}".trim()
        )
    }

    private suspend fun refreshLocked(): ApiResult {
        val current = session ?: return ApiResult.Error("Sign in again.", 401)
        val refresh = authRequest(
            "/auth/v1/token?grant_type=refresh_token",
            JSONObject().put("refresh_token", current.refreshToken)
        )
        if (refresh is ApiResult.Error) return refresh
        val json = (refresh as ApiResult.Success).json ?: JSONObject()
        val refreshed = sessionFromAuth(json, current.email)
            ?: return ApiResult.Error("Account refresh failed.", 401)
        // A refresh response carries no role. The previous values are kept until exchangeLocked
        // replaces them.
        val preserved = refreshed.copy(
            role = current.role,
            personLinked = current.personLinked
        )
        session = preserved
        return exchangeLocked(preserved)
    }

    private suspend fun exchangeLocked(current: StoredAccountSession): ApiResult {
        settingsStore.prepareSecureAccountTransport()
        val currentToken = normalizeAccessToken(current.accessToken)
        // A token that fails the shape check clears the stored session without contacting Atlas.
        if (!isLikelySupabaseAccessToken(currentToken)) {
            settingsStore.clearAuthSession()
            return ApiResult.Error("Saved login expired. Sign in again.", 401)
        }
        var activeSession = current
        var exchange = atlasApi.exchangeSupabase(currentToken)
        // After a 401, one refresh and one retry are made. session changes only if the refresh
        // produced a valid session.
        if (exchange is ApiResult.Error && exchange.code == 401 && activeSession.refreshToken.isNotBlank()) {
            val recovered = refreshAccessOnly(activeSession)
            if (recovered != null) {
                activeSession = recovered
                session = recovered
                exchange = atlasApi.exchangeSupabase(normalizeAccessToken(recovered.accessToken))
            }
        }
        // A connection error retries once, and only if a different reachable server was selected.
        if (exchange is ApiResult.Error && isAtlasConnectionError(exchange)) {
            val switched = settingsStore.autoSelectReachableServer {
                atlasApi.probeServer().reachable
            }
            if (switched) {
                exchange = atlasApi.exchangeSupabase(
                    normalizeAccessToken(activeSession.accessToken)
                )
            }
        }
        if (exchange !is ApiResult.Success) {
            val error = exchange as ApiResult.Error
            // Only the token length is logged, never the token.
            atlasApi.logAuthFailure(
                "account_exchange",
                error.code,
                "token_len=${currentToken.length}; ${error.message}"
            )
            // Rejection clears the stored session but keeps the saved credentials.
            if (error.code == 401 || error.code == 403) {
                settingsStore.clearAuthSession()
                return ApiResult.Error(
                    "Atlas rejected this login session. Tap \"Clear saved login\" below, " +
                        "then sign in again. ${error.message}",
                    error.code
                )
            }
            if (!isAtlasConnectionError(error)) {
                return ApiResult.Error(
                    "Atlas could not finish account sign-in. ${error.message}",
                    error.code
                )
            }
            // On a connection failure the session is persisted so that a later attempt can retry
            // without a password.
            if (isLikelySupabaseAccessToken(activeSession.accessToken)) {
                settingsStore.saveAuthSession(activeSession.toJson())
            }
            val server = settingsStore.currentBaseUrl().ifBlank { "Atlas server" }
            return ApiResult.Error(
                "Account confirmed, but Atlas could not be reached at $server. " +
                    "On home Wi-Fi try Fix server connection, then sign in again. ${error.message}",
                error.code
            )
        }
        val atlasSession = exchange.json ?: JSONObject()
        // A missing role becomes "basic" and a missing person_linked becomes false.
        val role = atlasSession.optString("role", "basic")
        val personLinked = atlasSession.optBoolean("person_linked")
        val activated = activeSession.copy(role = role, personLinked = personLinked)
        session = activated
        SupabaseBridge.setAccountSession(activated.userId, activated.accessToken.trim())
        settingsStore.saveAuthSession(activated.toJson())
        settingsStore.completeAccountMigration()
        // This is the only place that sets SignedIn, so it is reached only after a successful
        // exchange.
        _state.value = AccountState.SignedIn(
            activated.userId,
            activated.email,
            activated.role,
            activated.personLinked
        )
        return exchange
    }

    // Returns null unless the access token, refresh token and user id are all present and the
    // token passes the shape check. The role always starts as "basic" until an exchange sets it.
    private fun sessionFromAuth(json: JSONObject, fallbackEmail: String): StoredAccountSession? {
        val accessToken = normalizeAccessToken(json.optString("access_token"))
        val refreshToken = json.optString("refresh_token").trim()
        val user = json.optJSONObject("user") ?: JSONObject()
        val userId = user.optString("id")
        if (accessToken.isBlank() || refreshToken.isBlank() || userId.isBlank()) return null
        if (!isLikelySupabaseAccessToken(accessToken)) return null
        // A missing expires_in counts as 3600 s. For example, now 1000 gives expiresAt 4600.
        val expiresAt = nowSeconds() + json.optLong("expires_in", 3600)
        return StoredAccountSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAt = expiresAt,
            userId = userId,
            email = user.optString("email", fallbackEmail),
            role = "basic",
            personLinked = false
        )
    }

    private suspend fun authRequest(
        path: String,
        body: JSONObject,
        accessToken: String = ""
    ): ApiResult = withContext(Dispatchers.IO) {
        // Only https, or http to localhost, is accepted. Anything else fails with 503 before any
        // request is made.
        if (!supabaseUrl.startsWith("https://") && !supabaseUrl.startsWith("http://localhost")) {
            return@withContext ApiResult.Error("Atlas account service is not configured.", 503)
        }
        val request = Request.Builder()
            .url(supabaseUrl.trimEnd('/') + path)
            .header("apikey", publishableKey)
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia))
        if (accessToken.isNotBlank()) {
            request.header("Authorization", "Bearer $accessToken")
        }
        try {
            // The blocking execute runs on Dispatchers.IO, and use closes the response on every
            // path.
            client.newCall(request.build()).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A non-JSON body yields a null json, so Success may carry null json. Callers
                // substitute an empty object.
                val json = runCatching { JSONObject(raw) }.getOrNull()
                if (!response.isSuccessful) {
                    // Message precedence is msg, then error_description, then message, then a
                    // fixed fallback.
                    val message = json?.optString("msg")
                        ?.ifBlank { json.optString("error_description") }
                        ?.ifBlank { json.optString("message") }
                        ?.takeIf { it.isNotBlank() }
                        ?: "Account request failed."
                    return@use ApiResult.Error(message, response.code)
                }
                ApiResult.Success(raw, json)
            }
        } catch (error: Exception) {
            ApiResult.Error(
                when (error) {
                    is InterruptedIOException -> "The account service timed out. Check your connection and try again."
                    else -> {
                        val detail = error.message.orEmpty()
                        if (detail.contains("timeout", ignoreCase = true)) {
                            "The account service timed out. Check your connection and try again."
                        } else {
                            detail.ifBlank { "Account service is unavailable." }
                        }
                    }
                }
            )
        }
    }

    // Never touches session and resets the role to "basic". The caller decides whether to adopt
    // the result.
    private suspend fun refreshAccessOnly(current: StoredAccountSession): StoredAccountSession? {
        val refresh = authRequest(
            "/auth/v1/token?grant_type=refresh_token",
            JSONObject().put("refresh_token", current.refreshToken)
        )
        if (refresh is ApiResult.Error) return null
        return sessionFromAuth((refresh as ApiResult.Success).json ?: JSONObject(), current.email)
    }

    private suspend fun signInWithPasswordLocked(email: String, password: String): ApiResult {
        val normalizedEmail = email.trim().lowercase()
        val body = JSONObject()
            .put("email", normalizedEmail)
            .put("password", password)
        val result = authRequest("/auth/v1/token?grant_type=password", body)
        if (result is ApiResult.Error) return result
        val stored = sessionFromAuth(
            (result as ApiResult.Success).json ?: JSONObject(),
            fallbackEmail = normalizedEmail
        ) ?: return ApiResult.Error("Confirm your email, then sign in again.", 403)
        session = stored
        return exchangeLocked(stored)
    }

    private suspend fun trySavedCredentialsLocked(): ApiResult {
        val email = settingsStore.savedLoginEmail().trim()
        val password = settingsStore.savedLoginPassword()
        if (email.isBlank() || password.isBlank()) {
            // Missing details fail with 401 without any network call.
            return ApiResult.Error("No saved login details.", 401)
        }
        settingsStore.prepareSecureAccountTransport()
        settingsStore.autoSelectReachableServer {
            atlasApi.probeServer().reachable
        }
        return signInWithPasswordLocked(email, password)
    }

    private suspend fun rememberCredentialsOrClear(
        email: String,
        password: String,
        remember: Boolean
    ) {
        // A blank email or password clears whatever was saved, even when remember is true.
        if (remember && email.isNotBlank() && password.isNotBlank()) {
            settingsStore.saveLoginCredentials(email, password)
        } else {
            settingsStore.clearLoginCredentials()
        }
    }

    private suspend fun clearLocked(
        message: String = "",
        clearCredentials: Boolean = false
    ) {
        // Memory, bridge and store are cleared before the state change, so observers of SignedOut
        // never see a leftover session.
        session = null
        SupabaseBridge.setAccountSession("", "")
        settingsStore.clearAuthSession()
        if (clearCredentials) {
            settingsStore.clearLoginCredentials()
        }
        _state.value = AccountState.SignedOut(message)
    }

    private fun isAtlasConnectionError(error: ApiResult): Boolean {
        if (error !is ApiResult.Error) return false
        val message = error.message
        // A 408, 502, 503 or 504 counts as a connection error, as does any message containing one
        // of these phrases, case-insensitively.
        return error.code == 408 ||
            error.code == 502 ||
            error.code == 503 ||
            error.code == 504 ||
            message.contains("connection", true) ||
            message.contains("failed to connect", true) ||
            message.contains("connection closed", true) ||
            message.contains("timeout", true) ||
            message.contains("time-out", true) ||
            message.contains("bad gateway", true) ||
            message.contains("gateway time", true) ||
            message.contains("Unable to resolve host", ignoreCase = true) ||
            message.contains("Network is unreachable", ignoreCase = true)
    }

    /** Strips an optional "Bearer " prefix from the token. */
    private fun normalizeAccessToken(raw: String): String {
        var token = raw.trim()
        if (token.startsWith("Bearer ", ignoreCase = true)) {
            // "Bearer " is 7 characters, so "bearer  abc" becomes "abc".
            token = token.substring(7).trim()
        }
        return token
    }
}
