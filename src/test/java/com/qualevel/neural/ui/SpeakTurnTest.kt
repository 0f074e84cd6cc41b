/*
 * Runs MainActivity's voice features against the app wired to the StandIns servers, with the
 * MicStandIn shadow in place of the microphone. The RuleChain puts AppOnStandIns outside the
 * compose rule, so the servers are up before the activity launches and close after it. Tests cover
 * a tap-to-talk turn whose transcript is set on the server, the background listener restarting
 * after a session stops, stopping VoicePlayer mid-playback, and releasing a recorder whose start
 * throws. waitFor moves the main looper itself, because the activity's clock only advances when
 * the test advances it.
 */
package com.qualevel.neural.ui

import android.Manifest
import android.media.MediaRecorder
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.qualevel.neural.MainActivity
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.service.AtlasListenService
import com.qualevel.neural.stubs.AppOnStandIns
import com.qualevel.neural.stubs.MicStandIn
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicStandIn::class])
class SpeakTurnTest {
    private val servers = AppOnStandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    /** Waits until [text] shows, letting the app's clock pass with the test's. */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        // 16 ms per check, about one frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tapToTalkTurnShowsTheReplyAndHandsItToSpeech() {
        runBlocking { servers.app.authRepository.register("ada@example.com", "correct horse", "Ada") }
        // After sign-in the app asks about the phone bridge; Keep Off dismisses the question.
        waitFor("Keep Off")
        compose.onNodeWithText("Keep Off").performClick()
        // The recording permission is granted before the voice session starts, so the session can
        // record.
        shadowOf(servers.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        servers.standIns.atlas.setNextTranscript("what time is it")
        // The server's next transcription is fixed and the microphone shadow is made to hear a
        // phrase, so the recorded turn becomes that text.
        MicStandIn.hearPhrase()

        compose.onNodeWithContentDescription("Start Atlas voice session").performClick()
        val reply = "You said: what time is it"
        waitFor(reply)
        // isEchoOfSelf being true shows the reply was handed to speech.
        assertTrue(EyesController.isEchoOfSelf(reply))
    }

    @Test
    fun stoppingASessionStartsTheBackgroundListenerAgain() {
        runBlocking {
            servers.app.authRepository.register("ada@example.com", "correct horse", "Ada")
            // With Hey Atlas on, ending a session is expected to start the background listener
            // again.
            servers.app.settingsStore.setHeyAtlasListen(true)
        }
        // The settings outlive this test in this JVM, so the phone bridge's question is left for the others.
        waitFor("Keep Off")
        shadowOf(servers.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Listening is marked on before the session. The finally resets it and the setting, since
        // both outlive the test.
        EyesController.setListening(true)
        try {
            compose.onNodeWithContentDescription("Start Atlas voice session").performClick()
            waitFor("Listening… tap brain to stop")
            // Clears earlier starts, so the wait below sees only a start caused by Stop.
            shadowOf(servers.app).clearStartedServices()
            compose.onNodeWithContentDescription("Stop Atlas voice session").performClick()
            compose.waitUntil(10_000) {
                shadowOf(servers.app).peekNextStartedService()?.component?.className == AtlasListenService::class.java.name
            }
        } finally {
            EyesController.setListening(false)
            runBlocking { servers.app.settingsStore.setHeyAtlasListen(false) }
        }
    }

    @Test
    fun stoppingSpeechEndsThePlaybackWaitingOnIt() = runBlocking {
        val created = AtomicReference<ShadowMediaPlayer>()
        // Keeps each MediaPlayer shadow as it is created, so its state can be watched.
        ShadowMediaPlayer.setCreateListener { _, shadow -> created.set(shadow) }
        // Every source reports 60 s of media with no preparation delay, so playback cannot end by
        // itself within the 5 s timeouts.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val player = VoicePlayer()
        val cache = servers.app.cacheDir
        // playWav runs on IO and is expected to suspend until playback ends. 64 zero bytes are
        // enough, since the shadow plays nothing.
        val speech = launch(Dispatchers.IO) { player.playWav(ByteArray(64), cache) }
        withTimeout(5_000) { while (created.get()?.state != ShadowMediaPlayer.State.STARTED) delay(10) }
        player.stop()
        // join returning within 5 s shows that stop ended the wait rather than the 60 s track.
        withTimeout(5_000) { speech.join() }
        // The atlas_tts_ temporary file written for playback must be gone afterwards.
        assertTrue(cache.listFiles().orEmpty().none { it.name.startsWith("atlas_tts_") })
    }

    @Test
    @Config(shadows = [BusyMic::class])
    fun aMicrophoneThatCannotStartIsReleased() {
        // The microphone error must reach the caller of start.
        assertThrows(IllegalStateException::class.java) { VoiceRecorder(servers.app).start() }
        // The recorder that failed must also have been released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMic.last?.state)
    }
}

/** A microphone that another app holds: recording cannot start. */
@Implements(MediaRecorder::class)
class BusyMic : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        last = this
        throw IllegalStateException("microphone busy")
    }

    companion object {
        /**
         * Static, so the test can read it after the call. It is never reset, so it holds the last
         * failing recorder in the process.
         */
        var last: BusyMic? = null
    }
}
