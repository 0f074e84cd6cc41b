/*
 * Checks that the Hey Atlas switch starts and stops AtlasListenService, and that the service
 * refuses to listen on a locked installation. applyHeyAtlasListen saves the setting, starts or
 * stops the service and writes a status line. The service, built by Robolectric, drives
 * EyesController.listening and posts a foreground notification. Both tests set
 * InstallationLockGuard ready first, since the lock test shows its flags decide whether the
 * service runs.
 */
package com.qualevel.neural.service

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.AtlasApp
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.ui.screens.applyHeyAtlasListen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AtlasListenServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AtlasApp>()

    @Test
    fun heyAtlasOnStartsTheMicrophoneServiceAndOffStopsIt() = runBlocking {
        InstallationLockGuard.ready = true
        val status = mutableStateOf("")
        applyHeyAtlasListen(app.settingsStore, true, app, status)
        assertTrue(app.settingsStore.heyAtlasListenFlow.first())
        assertEquals(AtlasListenService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // shadowOf(app) only records the start intent, so the service is created and started here
        // separately to run its own start command.
        val service = Robolectric.buildService(AtlasListenService::class.java).create().startCommand(0, 1)
        assertTrue(EyesController.listening.value)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        applyHeyAtlasListen(app.settingsStore, false, app, status)
        assertEquals(AtlasListenService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Destroying the service is what clears listening; the stop above only recorded the
        // intent.
        service.destroy()
        assertFalse(EyesController.listening.value)
        assertEquals("Hey Atlas off — tap brain to talk", status.value)
    }

    @Test
    fun aLockedInstallationDoesNotListen() {
        InstallationLockGuard.ready = true
        InstallationLockGuard.locked = true
        val service = Robolectric.buildService(AtlasListenService::class.java).create().startCommand(0, 1)
        assertFalse(EyesController.listening.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        // Unlocks again because the guard is shared across the process.
        InstallationLockGuard.locked = false
    }
}
