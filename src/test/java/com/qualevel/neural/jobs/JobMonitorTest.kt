/*
 * Drives JobMonitor through the app object. signIn sets the connection, starts policy watching on
 * the auth state and registers, after which the monitor is expected to post job notifications. One
 * test waits for a real notification from a created job; the other locks the installation on the
 * server and expects none. tearDown stops the monitor and resets InstallationLockGuard's locked
 * and ready flags, because both are process-wide objects that would carry into later tests.
 */
package com.qualevel.neural.jobs

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.AtlasApp
import com.qualevel.neural.MainActivity
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job notifications as the app runs them: AtlasApp starts the monitor for a signed-in, unlocked installation. */
@RunWith(RobolectricTestRunner::class)
class JobMonitorTest {
    private val standIns = StandIns.start()
    private val app = ApplicationProvider.getApplicationContext<AtlasApp>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() {
        JobMonitor.stop()
        InstallationLockGuard.setLocked(false)
        InstallationLockGuard.setReady(false)
        standIns.stop()
    }

    // As MainActivity and the sign-in screen do it.
    private fun signIn() = runBlocking {
        app.settingsStore.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
        // Policy watching is started on authRepository.state before registering, in the same order
        // the app uses.
        app.policyRepository.start(app.authRepository.state)
        app.authRepository.register("owner@example.com", "correct horse", "Owner")
    }

    @Test
    fun aRunThatEndsIsNotifiedOnceOnTheJobsChannelAndOpensTheApp() = runBlocking {
        signIn()
        app.atlasApi.createAntigravityJob("Summarise the week")
        // The stand-in's run is queued for 20 s and runs for 10 s; the monitor reads every 5 s.
        val deadline = System.currentTimeMillis() + 60_000
        // Polls every 100 ms for up to 60 s, which is well past the 20 s queue plus 10 s run plus
        // one 5 s read (35 s). The loop ends at the first notification.
        while (shadowOf(manager).allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // Two extra ticks after the first notification. single() below then shows that an ended
        // run is not notified again.
        JobMonitor.tickOnce()
        JobMonitor.tickOnce()

        val posted = shadowOf(manager).allNotifications.single()
        assertEquals("atlas_jobs", posted.channelId)
        assertTrue(manager.getNotificationChannel("atlas_jobs") != null)
        assertEquals("Atlas job done", shadowOf(posted).contentTitle)
        assertTrue(shadowOf(posted).contentText.startsWith("Summarise the week"))
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aLockedInstallationStopsTheMonitor() = runBlocking {
        signIn()
        // The lock is set on the server and reaches the app only when heartbeat reports it.
        standIns.atlas.lockInstallation(app.settingsStore.installationId())
        app.policyRepository.heartbeat()
        assertTrue(InstallationLockGuard.deniesCapabilities)

        app.atlasApi.createAntigravityJob("Summarise the week")
        // Three ticks with a queued job give the monitor chances to post; none may appear.
        repeat(3) { JobMonitor.tickOnce() }
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
        // The settings (and the lock in them) outlive this test in the process: unlock as the owner would.
        standIns.atlas.unlockInstallation(app.settingsStore.installationId())
        app.policyRepository.heartbeat()
    }
}
