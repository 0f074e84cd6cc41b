/*
 * Opens the owner-only screens one at a time against the Atlas server of AppOnStandIns, after
 * registering the first account, which the sign-in test shows becomes owner. waitFor matches text
 * as a substring, since many labels carry counts or values around the part checked. The media test
 * first uploads two files through the backup API, so the index has something to search.
 */
package com.qualevel.neural.ui.screens

import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.qualevel.neural.backup.LocalBackupFile
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.stubs.AppOnStandIns
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The owner's Automation, Family and media, Security, Shop and DarkMoon screens against the Atlas stand-in. */
// A tall screen, so each page's list is composed whole.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class OwnerScreensTest {
    @get:Rule
    val compose = createComposeRule()
    @get:Rule
    val servers = AppOnStandIns()
    /**
     * A getter, so the api is read from the rule's app each time it is used rather than when the
     * test object is built.
     */
    private val api: AtlasApi get() = servers.app.atlasApi

    @Before
    fun signInAsOwner() = runBlocking {
        servers.app.authRepository.register("owner@example.com", "correct horse", "Owner")
        // Makes runBlocking return Unit; JUnit requires @Before methods to return void, and
        // register's result would otherwise be returned.
        Unit
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aProposalIsMadeAndConfirmed() {
        compose.setContent { AutomationScreen(api) }
        waitFor("Living room light")
        // turn_on is a proposed action on the light. Tapping it asks for confirmation, and
        // confirming shows the new state on: true.
        compose.onNodeWithText("turn_on").performClick()
        waitFor("Confirm action")
        compose.onNodeWithText("Confirm").performClick()
        waitFor("on: true")
    }

    @Test
    fun mediaSearchShowsOnlyTheMatchingItems() {
        // Two files are backed up first, so the screen counts 2 items before any search.
        runBlocking { listOf("beach.jpg", "city.jpg").forEach { backUp(it) } }
        compose.setContent { FamilyMediaScreen(api) }
        waitFor("2 indexed item(s)")
        compose.onNode(hasSetTextAction()).performTextReplacement("beach")
        compose.onNodeWithText("Search").performClick()
        // Waits for city.jpg to disappear first, because beach.jpg was already on screen before
        // the search.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("city.jpg")).fetchSemanticsNodes().isEmpty() }
        waitFor("beach.jpg")
    }

    @Test
    fun securityShowsTheServersStatusAndSignInAttempts() {
        compose.setContent { SecurityScreen(api) }
        waitFor("TLS endpoint configured")
        waitFor("sign-in attempt(s) since this server started")
    }

    @Test
    fun theShopDashboardShowsHeaderKpisActionsAndListings() {
        compose.setContent { ShopScreen(api) }
        waitFor("Atlas Shop")
        waitFor("0 order(s)")
        waitFor("Publish ready listings (0)")
        waitFor("No listings")
    }

    @Test
    fun aDarkMoonJobIsStartedAndFollowedToItsFindings() {
        compose.setContent { DarkMoonScreen(api) }
        waitFor("This Atlas server · 127.0.0.1")
        // The target list offers this server by its host.
        compose.onNodeWithText("This Atlas server · 127.0.0.1").performClick()
        // Quick look can appear more than once; the first one is used.
        compose.onAllNodes(hasText("Quick look")).onFirst().performClick()
        compose.onNodeWithText("Start job").performClick()
        waitFor(": done")
        waitFor("Port 443 open")
        waitFor("1 report(s).")
    }

    /**
     * Uploads one file the way the backup flow does: open a session with the content hash, send
     * all the bytes as one chunk, then complete the session.
     */
    private suspend fun backUp(name: String) {
        val bytes = name.toByteArray()
        // The file's bytes are its own name, so beach.jpg and city.jpg differ in content and hash.
        val file = LocalBackupFile(name, "camera", Uri.parse("content://test/$name"), name, "DCIM/$name", "image/jpeg", bytes.size.toLong(), 0L)
        val session = (api.createBackupSession(file, "test-install", sha256(bytes), "") as TypedApiResult.Success).value
        api.uploadBackupChunk(session.id, file, 0, bytes.size.toLong()) { bytes.inputStream() }
        api.completeBackupSession(session.id)
    }

    private fun sha256(bytes: ByteArray) =
        java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
