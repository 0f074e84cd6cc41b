/*
 * Tests AuthRepository's password sign-in and health check against a MockWebServer on localhost
 * that plays the auth endpoints. An AtlasAccountGateway object records every exchanged token and
 * answers with an owner role. The clock is fixed at 1000, so the stored session expiry can be
 * computed exactly. The server starts when the test instance is built and is shut down after each
 * test.
 */
package com.qualevel.neural.data

import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    /**
     * This is a plain HTTP server started at construction. Its port forms the base URL passed to
     * AuthRepository.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("localhost"), 0) }
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())
    /**
     * Holds, in order, the access tokens that reached exchangeSupabase, so a failed login is seen
     * to exchange nothing.
     */
    private val exchanged = mutableListOf<String>()
    private val gateway = object : AtlasAccountGateway {
        override suspend fun pingHealth() = ApiResult.Success("{}", JSONObject())
        override suspend fun exchangeSupabase(accessToken: String): ApiResult {
            exchanged += accessToken
            return ApiResult.Success("""{"role":"owner"}""", JSONObject().put("role", "owner"))
        }
        override suspend fun logoutAccount() = ApiResult.Success("{}", JSONObject())
        override fun bindAccountSessionRefresher(refresher: (suspend () -> ApiResult?)?) {}
    }
    /**
     * The clock lambda always returns 1000. The last two arguments are the base URL and a key.
     */
    private val auth = AuthRepository(store, gateway, { 1_000L }, "http://localhost:${server.port}", "key")

    @After
    fun stop() = server.shutdown()

    @Test
    fun loginExchangesTheTokenAndKeepsTheSession() = runBlocking {
        // The access token is built from three dot-separated parts of fixed lengths.
        val token = "h".repeat(40) + "." + "p".repeat(60) + "." + "s".repeat(40)
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"msg":"Invalid login credentials"}"""))
        server.enqueue(
            MockResponse().setBody(
                """{"access_token":"$token","refresh_token":"r1","expires_in":3600,"user":{"id":"u1","email":"me@example.com"}}"""
            )
        )

        // The msg of a 400 reply becomes the error message with code 400, and no token is
        // exchanged.
        assertEquals(ApiResult.Error("Invalid login credentials", 400), auth.login("me@example.com", "wrong", true))
        // The email carries spaces and capitals, while the SignedIn state below holds it trimmed
        // and lowercased.
        assertTrue(auth.login(" Me@Example.com ", "right-pass", true) is ApiResult.Success)

        // Only the first recorded request is checked: the password grant path.
        assertEquals("/auth/v1/token?grant_type=password", server.takeRequest().path)
        assertEquals(listOf(token), exchanged)
        assertEquals(AccountState.SignedIn("u1", "me@example.com", "owner", false), auth.state.value)
        // expiresAt is the clock value 1000 plus expires_in 3600, giving 4600.
        assertEquals(4_600L, StoredAccountSession.parse(store.authSessionFlow.first())?.expiresAt)
        // The password from the successful login is kept in the store.
        assertEquals("right-pass", store.savedLoginPassword())
    }

    @Test
    fun checkConnectionTellsReadyFromNotReady() = runBlocking {
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(TypedApiResult.Success(true), auth.checkConnection())
        // A 200 reply reads as ready and a 503 as not ready. Both are Success, because the server
        // answered.
        assertEquals(TypedApiResult.Success(false), auth.checkConnection())
        assertEquals("/auth/v1/health", server.takeRequest().path)
        server.shutdown()
        // With the server down, the check returns Error rather than false.
        assertTrue(auth.checkConnection() is TypedApiResult.Error)
    }

}
