package com.qualevel.neural

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import com.qualevel.neural.stubs.AppOnStandIns
import com.qualevel.neural.ui.AtlasRoute
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app as MainActivity starts it, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class AtlasNeuralAppTest {
    private val servers = AppOnStandIns()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    @Before
    fun askAboutThePhoneBridgeAgain() = runBlocking {
        // Settings outlive a test in this JVM; each sign-in here starts with the Phone Bridge question.
        (compose.activity.application as AtlasApp).settingsStore.setCloudBridgeConsent(asked = false, accepted = false)
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test
    fun theLockScreenStaysUntilTheOwnerUnlocksAndCheckAgainAsks() {
        waitFor("Sign in to your account")
        servers.standIns.atlas.lockInstallation(servers.installationId())
        // Coming back to the app sends a heartbeat, which reports the lock.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        waitFor("Atlas Neural is locked")

        servers.standIns.atlas.unlockInstallation(servers.installationId())
        compose.onNodeWithText("Check again").performClick()
        waitFor("Sign in to your account")
    }

    @Test
    fun signInRefusesAWrongPasswordAndTakesTheRightOne() {
        signUpOnTheAuthStandIn("ada@example.com", "correct horse")
        waitFor("Sign in to your account")
        type("Email", "ada@example.com")
        type("Password", "wrong horse")
        compose.onNode(hasText("Sign in") and hasClickAction()).performScrollTo().performClick()
        waitFor("Invalid login credentials")

        type("Password", "correct horse")
        compose.onNode(hasText("Sign in") and hasClickAction()).performScrollTo().performClick()
        // Signed in, the shell asks about the Phone Bridge first.
        waitFor("Enable Phone Bridge?")
    }

    @Test
    fun aNewOwnerRegistersAndReachesEveryDestination() {
        register()

        // The bottom bar leads from Speak to Chat, and the owner's drawer from there to every destination.
        val labels = AtlasRoute.entries.map { compose.activity.getString(it.labelRes) }
        compose.onAllNodes(hasText(labels[1]) and hasClickAction()).onFirst().performClick()
        assertTrue(compose.onAllNodes(hasText(labels[1]) and isSelected()).fetchSemanticsNodes().isNotEmpty())
        for (label in labels.drop(2) + labels.first()) {
            compose.onAllNodes(hasContentDescription("Open navigation drawer")).onFirst().performClick()
            compose.onAllNodes(hasText(label) and hasClickAction()).onLast().performScrollTo().performClick()
            compose.waitForIdle()
            assertTrue(label, compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun aLaterInstallationCheckLeavesTheOpenScreenAndItsDraftInPlace() {
        register()
        val chat = compose.activity.getString(AtlasRoute.entries[1].labelRes)
        compose.onAllNodes(hasText(chat) and hasClickAction()).onFirst().performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("hello there")
        val policy = (compose.activity.application as AtlasApp).policyRepository
        // The Atlas stand-in answers nothing while its monitor is held, so the re-check stays in flight.
        synchronized(servers.standIns.atlas) {
            compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
            compose.waitUntil(10_000) { policy.state.value.checking }
            compose.waitForIdle()
            compose.onNodeWithText("Checking installation policy…").assertDoesNotExist()
        }
        compose.waitUntil(10_000) { !policy.state.value.checking }
        compose.onAllNodes(hasText(chat) and isSelected()).onFirst().assertExists()
        compose.onNode(hasSetTextAction() and hasText("hello there")).assertExists()
    }

    private fun register() {
        waitFor("Create account")
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        type("Display name (optional)", "Grace")
        type("Email", "grace@example.com")
        type("Password", "analytical engine")
        compose.onNodeWithText("Register").performScrollTo().performClick()
        waitFor("Enable Phone Bridge?")
        compose.onNodeWithText("Keep Off").performClick()
    }

    private fun signUpOnTheAuthStandIn(email: String, password: String) {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val request = Request.Builder().url("https://atlas-auth.example/auth/v1/signup").header("apikey", "test")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }
}
