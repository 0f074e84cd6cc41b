/*
 * Checks the text rules of the voice path. SpeechPrep.forTts cleans a reply before it is spoken,
 * HeyAtlasWake and EyesController decide whether heard text wakes Atlas and what request follows
 * it, and DirectedSpeech tells background talk from requests.
 */
package com.qualevel.neural.voice

import com.qualevel.neural.phone.EyesController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceRulesTest {
    @Test
    fun speechPrepKeepsDecimalsTurnsListNumbersIntoPausesAndStripsMarkdown() {
        // Dots inside numbers and prices are kept as they are.
        assertEquals("It's 3.5 degrees, \$4.99 a cup.", SpeechPrep.forTts("It's 3.5 degrees, \$4.99 a cup."))
        // List numbers become sentence breaks and bold markers are removed.
        assertEquals("Today:. Rain. Sun", SpeechPrep.forTts("Today: 1. Rain 2. **Sun**"))
        // A word repeated back to back is spoken once.
        assertEquals("It is fine", SpeechPrep.forTts("It is is fine"))
        // 100 five-character words plus an 800-character word make 1 300 characters, and the
        // result is cut to 701.
        assertEquals(701, SpeechPrep.forTts("word ".repeat(100) + "x".repeat(800)).length)
    }

    @Test
    fun wakeWordNeedsAGreetingBeforeAtlasAndFollowUpsNeedARequest() {
        assertTrue(HeyAtlasWake.looksLikeWake("Hey Atlas, what's the time?"))
        // A greeting followed by a sound-alike of Atlas also wakes. Below, Atlas without a
        // greeting does not, and neither does a greeting with another name.
        assertTrue(HeyAtlasWake.looksLikeWake("okay at last turn on the lights"))
        assertFalse(HeyAtlasWake.looksLikeWake("the atlas of the world"))
        assertFalse(HeyAtlasWake.looksLikeWake("hey alex"))
        assertEquals("what time is it", EyesController.stripWake("Hey Atlas, what time is it"))
        assertTrue(EyesController.looksLikeFollowUpIntent("and the weather tomorrow"))
        // A follow-up needs to read as a request. A long narrative joined by "and" does not count.
        assertFalse(EyesController.looksLikeFollowUpIntent("so I went to the shop and bought bread"))
    }

    @Test
    fun backgroundChatIsSpeechToSomeoneElseOrLongWithoutARequest() {
        assertTrue(DirectedSpeech.looksLikeBackgroundChat("honey, the kids are home early today"))
        // Long speech with no request counts as background chat even when no one is named.
        assertTrue(DirectedSpeech.looksLikeBackgroundChat("so then we drove all the way to the coast and the traffic was awful the whole way there and back"))
        assertFalse(DirectedSpeech.looksLikeBackgroundChat("tell me a joke"))
        // A name inside a question is still a request, and a short thanks is not background chat
        // either.
        assertFalse(DirectedSpeech.looksLikeBackgroundChat("is it going to rain honey?"))
        assertFalse(DirectedSpeech.looksLikeBackgroundChat("thanks"))
    }
}
