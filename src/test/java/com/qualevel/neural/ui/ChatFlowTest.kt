/*
 * Runs ChatScreen and PreviewScreen in Compose against the Atlas server from StandIns, which
 * answers each message with "You said: …". Before each test an account is registered, and
 * ChatSessionHolder, a process-wide object, is emptied with its loaded-history marker and greeting
 * reset. The screen therefore starts as in a new process, where only what SettingsStore kept can
 * reappear. send types a message, taps Send and waits for both the reply text and busy going
 * false. The tests cover history surviving a restart, an answer finishing while the tab is gone,
 * build progress, a website opened in Preview, and a file list with repeats.
 */
package com.qualevel.neural.ui

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.chat.ChatSessionHolder
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.preview.PreviewItem
import com.qualevel.neural.preview.PreviewKind
import com.qualevel.neural.preview.PreviewStore
import com.qualevel.neural.stubs.StandIns
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat and Preview against the Atlas stand-in, signed in through the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatFlowTest {
    @get:Rule val compose = createComposeRule()
    private val standIns = StandIns.start()
    private val settings = SettingsStore(ApplicationProvider.getApplicationContext())
    private val api = AtlasApi(settings)

    @Before
    fun signIn() = runBlocking {
        settings.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
        AuthRepository(settings, api).register("ann@example.com", "correct horse", "Ann")
        // A new process: only what SettingsStore kept is left.
        ChatSessionHolder.replaceAll(emptyList())
        ChatSessionHolder.historyLoadedFor = null
        ChatSessionHolder.greeted = false
    }

    @After
    fun tearDown() = standIns.stop()

    private fun send(text: String, answer: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
        // Until the send ends (busy off): the streaming bubble shows the same text before the closing event is handled.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(answer)).fetchSemanticsNodes().isNotEmpty() && !ChatSessionHolder.busy.value }
    }

    @Test
    fun repliesAreShownAndKeptAfterARestart() {
        var run by mutableIntStateOf(0)
        // Bumping run changes the key, which throws away ChatScreen's composition and builds it
        // anew, like reopening the screen.
        compose.setContent { key(run) { ChatScreen(api, settings) } }
        send("hello Atlas", "You said: hello Atlas")
        send("and again", "You said: and again")
        // Clearing the in-memory holder makes the rebuilt screen reload history from settings, so
        // the replies seen next come from storage.
        ChatSessionHolder.replaceAll(emptyList())
        ChatSessionHolder.historyLoadedFor = null
        run++
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("You said: and again")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("You said: hello Atlas").assertExists()
    }

    @Test
    fun anAnswerKeepsGoingWhenTheUserLeavesTheTab() {
        var onChat by mutableStateOf(true)
        compose.setContent { if (onChat) ChatScreen(api, settings) }
        compose.onNode(hasSetTextAction()).performTextInput("hello while away")
        compose.onNodeWithContentDescription("Send").performClick()
        // ChatScreen leaves composition mid-answer; the send must still finish and reach the
        // holder.
        onChat = false
        // Off the tab no frame moves the main looper, whose queue and clock the app's main dispatcher uses.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); !ChatSessionHolder.busy.value }
        onChat = true
        // Coming back to the tab shows the finished reply without sending again.
        compose.onNodeWithText("You said: hello while away").assertExists()
    }

    @Test
    fun aBuildShowsItsProgressUntilItEnds() {
        compose.setContent { ChatScreen(api, settings) }
        send("build me an app", "You said: build me an app")
        // The build card shows with the reply and must be gone once the finished message appears,
        // within 15 s.
        compose.onNodeWithText("Android build").assertExists()
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("App build finished — check WhatsApp for the APK")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Android build").assertDoesNotExist()
    }

    @Test
    fun aWebsiteFromAReplyOpensInPreview() {
        var previewShown by mutableStateOf(false)
        compose.setContent { if (previewShown) PreviewScreen() else ChatScreen(api, settings, onOpenPreview = { previewShown = true }) }
        send("make a website for Ann", "You said: make a website for Ann")
        // The reply publishes a website preview whose invite shows here. Open calls onOpenPreview,
        // which swaps in PreviewScreen.
        compose.onNodeWithText("Website ready — open Preview").assertExists()
        compose.onNodeWithText("Open").performClick()
        compose.onNodeWithText("Website draft").assertExists()
    }

    @Test
    fun aFilesPreviewShowsAPathListedTwice() {
        // Two identical paths must give two bullet rows, so the list keeps repeats.
        PreviewStore.publish(PreviewItem(title = "Found", kind = PreviewKind.Files, body = "Matches", filePaths = listOf("a.txt", "a.txt")))
        compose.setContent { PreviewScreen() }
        compose.onAllNodesWithText("• a.txt").assertCountEquals(2)
    }
}
