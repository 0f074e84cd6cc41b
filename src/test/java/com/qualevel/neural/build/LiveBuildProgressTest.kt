package com.qualevel.neural.build

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveBuildProgressTest {
    @Test
    fun jobJsonGivesKindPercentAndTheEnd() {
        val running = LiveBuildProgress.fromJobJson(JSONObject("""{"id":"web-3","status":"running","progress_percent":150,"eta_sec":null,"activity_log":[{"text":" "},{"ts":"1","text":"npm i"}]}"""))
        assertEquals("website", running.kind)
        assertEquals(100, running.percent)
        assertEquals("Working…", running.progress)
        assertNull(running.etaSec)
        assertEquals(listOf("npm i"), running.activity.map { it.text })
        assertFalse(running.done)
        val failed = LiveBuildProgress.fromJobJson(JSONObject("""{"id":"a1","status":"failed","user_message":"disk full"}"""), "website")
        assertEquals("website", failed.kind)
        assertEquals("disk full", failed.error)
        assertTrue(failed.done)
    }
}
