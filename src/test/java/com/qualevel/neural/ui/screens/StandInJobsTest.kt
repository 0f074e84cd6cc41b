/*
 * Runs the account and App installs flows against servers from StandIns.start, with a real
 * SettingsStore, AtlasApi and AuthRepository wired to each other. signInOwner points the settings
 * at the local Atlas port, registers, and requires the result to be a signed-in owner. Each test
 * then acts through signOut or AppInstallsScreen, and tearDown stops the servers.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.InstallationHeartbeat
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.stubs.StandIns
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings and App installs jobs against the stand-ins of stubs/, as the owner of the Atlas stand-in. */
@RunWith(RobolectricTestRunner::class)
class StandInJobsTest {
    @get:Rule val compose = createComposeRule()
    /**
     * JUnit builds a new instance for each test, so every test starts its own servers, which
     * tearDown stops.
     */
    private val standIns = StandIns.start()
    private val settings = SettingsStore(ApplicationProvider.getApplicationContext())
    private val api = AtlasApi(settings)
    private val auth = AuthRepository(settings, api)

    @After
    fun tearDown() = standIns.stop()

    private fun signInOwner() = runBlocking {
        settings.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
        auth.register("owner@example.com", "correct horse", "Owner")
        // The owner role is needed because AtlasStandIn's installation routes are owner-only.
        assertTrue((auth.state.value as AccountState.SignedIn).isOwner)
    }

    @Test
    fun signOutEndsTheAccountSession() = runBlocking {
        signInOwner()
        signOut(auth)
        assertTrue(auth.state.value is AccountState.SignedOut)
        // After signing out, the stored Atlas token is empty.
        assertEquals("", settings.atlasTokenFlow.first())
    }

    @Test
    fun anotherInstallationIsLockedAndUnlockedFromAppInstalls() {
        signInOwner()
        // A heartbeat for another install id makes AtlasStandIn list that installation, unlocked
        // and at revision 1.
        runBlocking { api.heartbeat(InstallationHeartbeat("other-phone", "neural", "Pixel 8", "android", "1.7.13", 0)) }
        compose.setContent { AppInstallsScreen(api) }

        // act waits up to 10 s for the button, scrolls to it, presses it and confirms in the
        // dialog. It then waits for the row's new status label and checks the outcome message.
        fun act(button: String, confirm: String, outcome: String, label: String) {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(button)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(button).performScrollTo().performClick()
            compose.onNodeWithText(confirm).performClick()
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(label, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(outcome).assertExists()
        }
        // Each lock or unlock raises the installation's revision in AtlasStandIn, from 1 to 2 and
        // then to 3. That is why the label is matched only up to "revision".
        act("Desktop lock unavailable", "Lock", "Lock requested.", "LOCKED · revision")
        act("Unlock after update", "Unlock", "Unlock requested.", "ACTIVE · revision")
    }
}
