/*
 * Exercises AtlasApi against a MockWebServer over HTTPS. It covers the 401 renewal rule, network
 * failures, the event-stream chat reply, resumable backup uploads with hash-checked downloads, and
 * the typed parsers behind many endpoints. setUp issues a certificate for the loopback address,
 * serves it, and builds an OkHttpClient that trusts only that certificate. It then points
 * SettingsStore at the server's port. Replies are queued with enqueue and consumed in order, so
 * each test's calls must match the order of its queued responses.
 */
package com.qualevel.neural.data

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.backup.LocalBackupFile
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AtlasApiTest {
    /**
     * There is one server per test instance. It is shut down in tearDown, or earlier inside a test
     * to make connections fail.
     */
    private val server = MockWebServer()
    private lateinit var api: AtlasApi

    @Before
    fun setUp() = runBlocking {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        val settings = SettingsStore(ApplicationProvider.getApplicationContext())
        settings.applyConnection(ServerConnection("127.0.0.1", server.port, true))
        api = AtlasApi(settings, client)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Builds a reply with the given status code and body, defaulting to 200.
     */
    private fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    @Test
    fun a401IsRenewedOnceThroughTheRefresherButNeverFromTheExchange() = runBlocking {
        var refreshes = 0
        // The refresher counts its calls and always reports success, so any retry after it depends
        // only on the next queued reply.
        api.bindAccountSessionRefresher { refreshes++; ApiResult.Success("{}", null) }
        server.enqueue(json("""{"detail":"expired"}""", 401))
        // The first call gets 401, refreshes once, and the retry receives the jobs list. That
        // makes two requests and one refresh.
        server.enqueue(json("""{"jobs":[{"id":"r1","kind":"durable_run","version":3}]}"""))
        val jobs = api.typedJobs() as TypedApiResult.Success
        assertEquals(listOf("r1"), jobs.value.map { it.id })
        assertEquals(1, refreshes)

        server.enqueue(json("""{"detail":"still expired"}""", 401))
        server.enqueue(json("""{"detail":"still expired"}""", 401))
        // The retry also gets 401, and no second refresh follows. The error carries the detail
        // text and code 401, and the refresh count rises only to 2.
        assertEquals(ApiResult.Error("still expired", 401), api.serverOverview())
        assertEquals(2, refreshes)

        server.enqueue(json("""{"detail":"bad token"}""", 401))
        // exchangeSupabase gets a 401 but never calls the refresher, so the count stays at 2.
        assertEquals(ApiResult.Error("bad token", 401), api.exchangeSupabase("t"))
        assertEquals(2, refreshes)
        // Requests total 2 + 2 + 1 = 5: exactly one retry per renewed call and none for the
        // exchange.
        assertEquals(5, server.requestCount)
    }

    @Test
    fun aNetworkFailureIsAnErrorWithCodeMinusOne() = runBlocking {
        // With the server shut down, the untyped and typed calls both report code -1 with a
        // non-blank message, and voiceTts returns a failed Result.
        server.shutdown()
        val ping = api.pingHealth() as ApiResult.Error
        assertEquals(-1, ping.code)
        assertTrue(ping.message.isNotBlank())
        assertEquals(-1, (api.typedJobs() as TypedApiResult.Error).code)
        assertTrue(api.voiceTts("hi").isFailure)
    }

    @Test
    fun theStreamedReplyReachesOnChunkInOrderAndEndsWithTheFinalJson() = runBlocking {
        server.enqueue(
            MockResponse().setHeader("Content-Type", "text/event-stream").setBody(
                "data: {\"type\":\"chunk\",\"text\":\"Hello there.\"}\n\n" +
                    "data: {\"type\":\"chunk\",\"text\":\"How are you?\"}\n\n" +
                    "data: {\"type\":\"done\",\"reply\":\"Hello there. How are you?\"}\n\n",
            ),
        )
        val chunks = mutableListOf<String>()
        // onChunk receives the chunk texts in arrival order. The returned json is the done event,
        // and ChatJson reads its reply.
        val result = api.neuralSayStream("hi", source = "voice") { chunks += it } as ApiResult.Success
        assertEquals(listOf("Hello there.", "How are you?"), chunks)
        assertEquals("Hello there. How are you?", ChatJson.response(result.json!!).reply)
    }

    @Test
    fun theChunkedUploadResumesAtTheServersOffsetAndTheRestoreIsVerified() = runBlocking {
        val content = "0123456789".toByteArray()
        val file = LocalBackupFile("s1", "src", Uri.EMPTY, "a.txt", "", "text/plain", 10, 0)
        // The session reply says the server already holds 4 bytes, so the upload resumes at offset
        // 4 rather than 0.
        server.enqueue(json("""{"session_id":"u1","file_id":"f1","offset":4}"""))
        server.enqueue(json("""{"offset":7}"""))
        val session = (api.createBackupSession(file, "install", "sha", "") as TypedApiResult.Success).value
        // The stream opener returns all ten bytes from the start. With offset 4 and length 3,
        // uploadBackupChunk skips to byte 4 and sends bytes 4 to 6, which read 456. It returns the
        // reply's offset 7 as the next offset.
        val next = api.uploadBackupChunk(session.id, file, session.offset, 3) { content.inputStream() }
        assertEquals(TypedApiResult.Success(7L), next)
        // The first recorded request is the session creation, taken only to reach the chunk
        // request.
        server.takeRequest()
        val chunk = server.takeRequest()
        // The resume offset travels as a query parameter on the chunk URL.
        assertEquals("/api/phone-backup/sessions/u1/chunk?offset=4", chunk.path)
        assertEquals("456", chunk.body.readUtf8())

        // The lowercase hex SHA-256 of the ten bytes, in the same form as the X-Content-SHA256
        // header on both replies.
        val sha = MessageDigest.getInstance("SHA-256").digest(content).joinToString("") { "%02x".format(it) }
        server.enqueue(MockResponse().setHeader("X-Content-SHA256", sha).setBody("0123456789"))
        server.enqueue(MockResponse().setHeader("X-Content-SHA256", sha).setBody("tampered"))
        val output = ByteArrayOutputStream()
        // The body matches the header hash, so the bytes reach the output and the result is
        // Success.
        assertTrue(api.downloadBackupFile("f1", output) is ApiResult.Success)
        assertArrayEquals(content, output.toByteArray())
        // The second body does not hash to the header value, so the download returns Error.
        assertTrue(api.downloadBackupFile("f1", ByteArrayOutputStream()) is ApiResult.Error)
    }

    @Test
    fun eachParserFamilyGivesItsTypedResult() = runBlocking {
        // Eight replies are queued in the order of the eight calls below, and each call consumes
        // the next one.
        server.enqueue(json("""{"desired_locked":true,"revision":9,"desired_update":{"request_id":"q","version_code":120,"version_name":"1.2","apk_url":"https://a/n.apk","sha256":"ab"}}"""))
        server.enqueue(json("""{"installations":[{"install_id":"i1","device_name":"Pixel"}]}"""))
        server.enqueue(json("""{"approval_id":"p1","action_hash":"h","entity_id":"light.a","entity_name":"Lamp","action":"turn_on","expires_at":1.0}"""))
        server.enqueue(json("""{"models":[{"name":"m1","size_bytes":5,"running":true}],"free_bytes":7}"""))
        server.enqueue(json("""{"brand":"B","listings":[{"id":"l1","title":"T"}]}"""))
        server.enqueue(json("""{"proof_state":"recognized","people":[{"id":"p","display_name":"Ann","capabilities":["chat"]}]}"""))
        server.enqueue(json("""{"items":[{"id":"v1","title":"Clip","kind":"video","age_seconds":60}]}"""))
        server.enqueue(json("""{"message":"Unloaded m1."}"""))

        val policy = (api.heartbeat(InstallationHeartbeat("i1", "neural", "Pixel", "android", "1.7.13", 8)) as TypedApiResult.Success).value
        // The nested desired_update becomes a DesiredInstallationUpdate, and the whole policy
        // equals one built directly.
        assertEquals(AuthoritativeInstallationPolicy(true, 9, DesiredInstallationUpdate("q", 120, "1.2", "https://a/n.apk", "ab")), policy)
        assertEquals("i1", (api.installations() as TypedApiResult.Success).value.single().installId)
        assertEquals("p1", (api.proposeAutomationAction("light.a", "turn_on", true) as TypedApiResult.Success).value.approvalId)
        assertEquals(7L, (api.modelInventory() as TypedApiResult.Success).value.freeBytes)
        assertEquals("l1", (api.shopDashboard() as TypedApiResult.Success).value.listings.single().id)
        val family = (api.familyStatus() as TypedApiResult.Success).value
        // Capabilities are read into a Set, so order and duplicates in the JSON do not matter.
        assertEquals("recognized" to setOf("chat"), family.proofState to family.people.single().capabilities)
        assertEquals(60L, (api.mediaSearch("clip") as TypedApiResult.Success).value.single().ageSeconds)
        assertEquals("Unloaded m1.", (api.unloadModel("m1") as TypedApiResult.Success).value.message)

        // devices arrives as an object instead of a list, and automationDevices returns Error
        // rather than throwing.
        server.enqueue(json("""{"devices":{}}"""))
        assertTrue(api.automationDevices() is TypedApiResult.Error)
    }
}
