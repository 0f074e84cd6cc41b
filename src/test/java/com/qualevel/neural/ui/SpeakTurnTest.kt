package com.qualevel.neural.ui

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.phone.PhoneCommander
import com.qualevel.neural.stubs.MicStandIn
import com.qualevel.neural.stubs.StandIns
import com.qualevel.neural.voice.IntroducePhase
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicStandIn::class])
class SpeakTurnTest {
    private val standIns = StandIns.start()

    @After
    fun tearDown() = standIns.stop()

    /** The status line, with every text it showed. */
    private class Status : MutableState<String> {
        val shown = mutableListOf<String>()
        override var value = ""
            set(v) { field = v; synchronized(shown) { shown += v } }
        override fun component1() = value
        override fun component2(): (String) -> Unit = { value = it }
    }

    @Test
    fun tapToTalkTurnShowsTheReplyAndHandsItToSpeech() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val settings = SettingsStore(app)
        val api = AtlasApi(settings)
        runBlocking {
            settings.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
            AuthRepository(settings, api).register("ada@example.com", "correct horse", "Ada")
        }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1, 0) }
        standIns.atlas.setNextTranscript("what time is it")

        val status = Status()
        val active = mutableStateOf(false)
        val job = mutableStateOf<Job?>(null)
        startSession(
            app, api, CoroutineScope(Dispatchers.IO), active, PhoneCommander(app, api), VoiceRecorder(app), VoicePlayer(), job,
            mutableStateOf(IntroducePhase.NONE), mutableStateOf(null), mutableStateOf(null), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(""), mutableStateOf(null), status, settings, mutableStateOf("Ada"), mutableStateOf(""), mutableStateOf(""),
            mutableStateOf(false),
        )
        val reply = "You said: what time is it"
        val deadline = System.currentTimeMillis() + 30_000
        while (synchronized(status.shown) { reply !in status.shown } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        active.value = false
        job.value?.cancel()
        assertTrue(status.shown.toString(), reply in status.shown)
        assertTrue(EyesController.isEchoOfSelf(reply))
    }
}
