/*
 * Runs PhoneCommander with a real AtlasApi on the Robolectric app and checks which activities it
 * starts. A navigation request becomes a navigate action and a navigation intent. "open your eyes"
 * without an enabled accessibility service opens the accessibility settings instead of turning
 * eyes on.
 */
package com.qualevel.neural.phone

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCommanderTest {
    @Test
    fun phoneCommandIsPlannedAndEyesWaitForAccessibility() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val commander = PhoneCommander(app, AtlasApi(SettingsStore(app)))
        val planned = commander.handleUtterance("navigate to Central Station", true)
        assertEquals(listOf("navigate:Central Station"), planned.actionsRun)
        // The destination is URL-encoded, so the space becomes %20.
        assertEquals("google.navigation:q=Central%20Station", shadowOf(app).nextStartedActivity.dataString)

        val eyes = commander.handleUtterance("open your eyes", true)
        assertFalse(eyes.eyesChanged || EyesController.eyesOpen.value)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Asking to close eyes that are already closed runs no action.
        assertEquals(emptyList<String>(), commander.handleUtterance("close your eyes", false).actionsRun)
    }
}
