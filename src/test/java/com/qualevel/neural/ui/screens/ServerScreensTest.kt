/*
 * Drives the owner's server screens in Compose under Robolectric against AtlasStandIn, reached
 * through servers.app.atlasApi after an owner account is registered in signIn. Each test sets one
 * screen as content, waits for its text through waitForText and clicks through the Confirm
 * dialogs. It then reads the server back through the same AtlasApi to check what the clicks
 * changed. Waiting moves the main looper's clock only in step with wall time, because AtlasStandIn
 * moves runs on by the clock and model pulls on by reads.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import android.os.Looper
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.printToString
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.stubs.AppOnStandIns
import com.qualevel.neural.ui.AntigravityChatScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The owner's server screens against the Atlas stand-in, signed in as its owner. */
@RunWith(RobolectricTestRunner::class)
class ServerScreensTest {
    @get:Rule
    val rule = createComposeRule()
    @get:Rule
    val servers = AppOnStandIns()
    private val api: AtlasApi get() = servers.app.atlasApi

    @Before
    fun signIn() = runBlocking {
        // Registration has to succeed and the account has to be the owner, since every server
        // route these screens read is owner-only in AtlasStandIn.
        assertTrue(servers.app.authRepository.register("owner@example.com", "correct horse", "Owner") is ApiResult.Success)
    }

    // The screens poll with delay(), so the main looper's clock is moved on while waiting, no faster
    // than real time: the stand-in's runs move on with the clock (queued 20 s, running 10 s).
    private fun waitForText(text: String) = try {
        rule.waitUntil(60_000) {
            // Sleeping 200 ms of real time before idling the looper for the same 200 ms keeps the
            // screens' delay() calls from firing ahead of the server's clock. Without the sleep,
            // polling would run far faster than jobs move on and the 60 s limit could pass first.
            Thread.sleep(200)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            // Substring matching lets short labels such as "step(s)" or "cancelled" match inside
            // longer row text.
            rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    } catch (e: Throwable) {
        // On a timeout, the unmerged semantics tree is printed before rethrowing, to show what the
        // screen held instead.
        println(rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    private fun agentStatuses() = runBlocking {
        // Reads the agent jobs straight from the API, so the check does not depend on the screen.
        // The cast fails the test if the call did not succeed.
        val jobs = (api.antigravityJobs() as ApiResult.Success).json!!.getJSONArray("jobs")
        (0 until jobs.length()).map { jobs.getJSONObject(it).getString("status") }
    }

    @Test
    fun agentPromptIsPolledToItsAnswerAndStopCancelsTheNext() {
        rule.setContent { AntigravityChatScreen(api) }
        waitForText("Atlas AI ready")
        rule.onNodeWithContentDescription("Clear chat").performClick()
        rule.onNodeWithText("Chat cleared", substring = true).assertExists()

        // The screen has a single text field, found by its set-text action.
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("check the pool")
        rule.onNodeWithContentDescription("Send").performClick()
        // In AtlasStandIn an agent job waits 20 s queued and then runs for 10 s. So this answer
        // appears after about 30 s of moved clock, and its result is "Done: " followed by the
        // prompt.
        waitForText("Done: check the pool")

        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("restart the stack")
        rule.onNodeWithContentDescription("Send").performClick()
        // The thinking row shows the job's progress ("1 step(s)") while it runs.
        waitForText("step(s)")
        // Stop has to land while the second job is still queued or running, because AtlasStandIn
        // only cancels a job in one of those two states.
        rule.onNodeWithContentDescription("Stop").performClick()
        waitForText("Cancelled")
        // AtlasStandIn keeps runs in a linked map, so jobs come back in creation order. The first
        // job finished and is reported as succeeded, and the second is cancelled.
        assertEquals(listOf("succeeded", "cancelled"), agentStatuses())
    }

    @Test
    fun runIsStartedAndAnotherCancelledFromTheJobsTab() {
        // Both runs exist before the screen is composed, so the tab's first load already lists
        // them.
        val ids = runBlocking {
            listOf("nightly report", "weekly scrub").map { prompt ->
                val id = (api.createAntigravityJob(prompt) as ApiResult.Success).json!!.getString("id")
                // Scheduled runs wait, so both are still queued when the tab lists them.
                assertTrue(api.scheduleRun(id, 1, System.currentTimeMillis() / 1000.0 + 900) is TypedApiResult.Success)
                id
            }
        }
        rule.setContent { ServerScreen(api, ServerStartTab.Jobs) }
        waitForText("nightly report")
        // Start changes a queued run to running in AtlasStandIn. Start, like Cancel below, opens a
        // confirmation that Confirm accepts.
        rule.onAllNodesWithText("Start")[0].performClick()
        rule.onNodeWithText("Confirm").performClick()
        // Started, it runs; the reloaded list shows it running.
        waitForText("running · agents")

        // The jobs list is lazy, so weekly scrub must be scrolled into composition before its
        // buttons exist.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("weekly scrub"))
        // The started run can still be cancelled too, so weekly scrub's Cancel is the last one.
        rule.onAllNodes(hasText("Cancel") and isEnabled()).onLast().performClick()
        rule.onNodeWithText("Confirm").performClick()
        waitForText("cancelled")
        // ids[1] is weekly scrub's run. Its status is read from the server rather than from the
        // screen.
        assertEquals("cancelled", runBlocking { (api.runDetail(ids[1]) as TypedApiResult.Success).value.job.status })
    }

    @Test
    fun modelIsPulledByNameAndDeleted() {
        var mount by mutableIntStateOf(0)
        // Changing mount discards and rebuilds ModelsScreen under key, so it loads the inventory
        // again.
        rule.setContent { key(mount) { ModelsScreen(api) } }
        waitForText("Model name")
        rule.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("llama3-8b")
        rule.onNodeWithContentDescription("Start model download").performClick()
        rule.onNodeWithText("Confirm").performClick()
        // "Pulling llama3-8b." is the message AtlasStandIn returns when it accepts a pull.
        waitForText("Pulling llama3-8b.")

        // Each inventory read moves the stand-in's pull on, until the model is installed.
        runBlocking { repeat(5) { api.modelInventory() } }
        // The five reads above moved the pull from queued to running, then to progress 0.5, then
        // 1.0, then completed with the model added. That is four steps, so the model is installed
        // even if the screen read nothing in between. Raising mount makes the screen show it.
        mount++
        waitForText("Delete")
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Confirm").performClick()
        // AtlasStandIn's delete message continues with the bytes freed, so only its start is
        // matched.
        waitForText("llama3-8b deleted")
        waitForText("No installed models")
    }

    @Test
    fun storageAndServerBackupsAreShown() {
        rule.setContent { StorageBackupsScreen(api) }
        // /srv/atlas is the single filesystem mount AtlasStandIn reports, and it appears once
        // storage has loaded.
        waitForText("/srv/atlas")
        // Scrolling to each name fails if the screen does not hold it: the pool, the disk, and
        // both backup kinds.
        listOf("atlas", "disk0", "Hourly backup", "Golden backup").forEach {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(it))
        }
        // AtlasStandIn reports the golden backup as unavailable, and exactly one node may read Not
        // available.
        rule.onNodeWithText("Not available").assertExists()
    }
}
