/*
 * Checks how LiveBuildProgress parses a build job's JSON, including clamping and fallbacks. It
 * also checks that BuildProgressStore, polling jobs over HTTPS, never lets the reply for an older
 * job replace a newer one. The second test serves a self-issued certificate that only the client
 * trusts. It then starts two jobs in a row while holding back the first reply.
 */
package com.qualevel.neural.build

import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.data.SettingsStore
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveBuildProgressTest {
    @Test
    fun jobJsonGivesKindPercentAndTheEnd() {
        // This JSON hits several fallbacks at once: an out-of-range percent, a null eta and a
        // blank activity entry.
        val running = LiveBuildProgress.fromJobJson(JSONObject("""{"id":"web-3","status":"running","progress_percent":150,"eta_sec":null,"activity_log":[{"text":" "},{"ts":"1","text":"npm i"}]}"""))
        // No kind argument is passed here, yet kind reads website, derived from this JSON alone.
        assertEquals("website", running.kind)
        // progress_percent 150 is clamped to 100.
        assertEquals(100, running.percent)
        // The JSON has no text progress field, so progress reads the placeholder Working….
        assertEquals("Working…", running.progress)
        assertNull(running.etaSec)
        // The entry whose text is only a space is dropped, leaving the second entry.
        assertEquals(listOf("npm i"), running.activity.map { it.text })
        assertFalse(running.done)
        // Here the kind comes from the second argument. Status failed sets done, and user_message
        // becomes the error.
        val failed = LiveBuildProgress.fromJobJson(JSONObject("""{"id":"a1","status":"failed","user_message":"disk full"}"""), "website")
        assertEquals("website", failed.kind)
        assertEquals("disk full", failed.error)
        assertTrue(failed.done)
    }

    @Test
    fun aNewBuildIsNotReplacedByTheAnswerForTheOneBefore() {
        // The certificate names the loopback address, so hostname checks pass when the client
        // connects by that address.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        val firstAnswered = CountDownLatch(1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val id = request.path!!.substringAfterLast('/')
                // The reply for the first job is held until the latch opens or 5 seconds pass. The
                // second start therefore happens while the first request is still pending.
                if (id == "first") firstAnswered.await(5, TimeUnit.SECONDS)
                // The first job answers succeeded, a terminal status, and the second answers
                // running. If the late first answer won, active would end on the first job.
                return MockResponse().setBody(JSONObject().put("id", id).put("status", if (id == "first") "succeeded" else "running").toString())
            }
        }
        // Port 0 lets the system pick a free port, which server.port reports afterwards.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
        val settings = SettingsStore(ApplicationProvider.getApplicationContext())
        runBlocking { settings.applyConnection(ServerConnection("127.0.0.1", server.port, true)) }
        val api = AtlasApi(settings, OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build())

        BuildProgressStore.start("first", "android", api)
        // Waiting for the first request makes sure the first poll is in flight before the second
        // start.
        assertEquals("/api/builds/first", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        BuildProgressStore.start("second", "android", api)
        // The first reply is released only after the second start, so the stale answer arrives
        // late.
        firstAnswered.countDown()
        assertEquals("/api/builds/second", server.takeRequest(5, TimeUnit.SECONDS)?.path)
        // active still holds the second job, which shows the late reply for the first was
        // discarded.
        assertEquals("second", BuildProgressStore.active.value?.jobId)
        // BuildProgressStore is a shared object, so it is cleared to keep this job out of later
        // tests.
        BuildProgressStore.clear()
        server.shutdown()
    }
}
