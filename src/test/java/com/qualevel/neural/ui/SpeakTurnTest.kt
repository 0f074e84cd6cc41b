package com.qualevel.neural.ui

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.qualevel.neural.MainActivity
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.stubs.AppOnStandIns
import com.qualevel.neural.stubs.MicStandIn
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicStandIn::class])
class SpeakTurnTest {
    private val servers = AppOnStandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    /** Waits until [text] shows, letting the app's clock pass with the test's. */
    private fun waitFor(text: String) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tapToTalkTurnShowsTheReplyAndHandsItToSpeech() {
        runBlocking { servers.app.authRepository.register("ada@example.com", "correct horse", "Ada") }
        waitFor("Keep Off")
        compose.onNodeWithText("Keep Off").performClick()
        shadowOf(servers.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        servers.standIns.atlas.setNextTranscript("what time is it")
        MicStandIn.hearPhrase()

        compose.onNodeWithContentDescription("Start Atlas voice session").performClick()
        val reply = "You said: what time is it"
        waitFor(reply)
        assertTrue(EyesController.isEchoOfSelf(reply))
    }
}
