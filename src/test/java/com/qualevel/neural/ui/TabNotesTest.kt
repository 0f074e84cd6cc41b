/*
 * Goes through MainActivity's sign-up form, writes a note on the Chat tab, and checks the note is
 * still there after switching tabs. AppOnStandIns sits outside the compose rule, so the servers
 * exist before the activity starts. tap picks the first clickable node with the text, because
 * labels such as Chat can appear more than once. type finds a text field by its label and replaces
 * its whole content.
 */
package com.qualevel.neural.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.qualevel.neural.MainActivity
import com.qualevel.neural.stubs.AppOnStandIns
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shell's notes for the destination shown, as MainActivity starts it against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class TabNotesTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppOnStandIns()).around(compose)

    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()

    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test
    fun aNoteReachesAtlasAndShowsAgainOnComingBack() {
        waitFor("Create account")
        // The form can be taller than the screen, so the button is scrolled into view before the
        // tap.
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        type("Email", "lin@example.com")
        type("Password", "correct horse")
        compose.onNodeWithText("Register").performScrollTo().performClick()
        waitFor("Enable Phone Bridge?")
        // Dismisses the phone bridge question that follows registering.
        compose.onNodeWithText("Keep Off").performClick()

        tap("Chat")
        tap("+ Chat notes")
        type("Chat observations", "Replies come fast")
        tap("Save note")
        // Shown only once the Atlas stand-in has taken the note.
        waitFor("Saved and sent to Atlas.")

        tap("Preview")
        // Waiting for Preview's own notes button shows the tab really changed before going back.
        waitFor("+ Preview notes")
        tap("Chat")
        // The note must show again after leaving for Preview and returning.
        waitFor("Replies come fast")
    }
}
