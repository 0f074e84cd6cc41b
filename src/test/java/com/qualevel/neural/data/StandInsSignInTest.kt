/*
 * Registers and signs in through AuthRepository and AtlasApi against the StandIns servers on
 * 127.0.0.1. The Atlas port is written into SettingsStore first, so the API builds its URLs from
 * it. The servers are started for each test instance and stopped after each test.
 */
package com.qualevel.neural.data

import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's own account code against the stand-ins of stubs/, reached through its settings and auth URL. */
@RunWith(RobolectricTestRunner::class)
class StandInsSignInTest {
    private val standIns = StandIns.start()

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun registeringMakesTheFirstAccountOwnerAndAWrongPasswordIsRefused() = runBlocking {
        val settings = SettingsStore(ApplicationProvider.getApplicationContext())
        settings.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
        val auth = AuthRepository(settings, AtlasApi(settings))

        assertTrue(auth.register("Owner@Example.com", "correct horse", "Owner") is ApiResult.Success)
        // Registering is expected to leave the repository signed in, with the first account given
        // the owner role.
        assertEquals("owner", (auth.state.value as AccountState.SignedIn).role)

        // The refusal is compared whole, message and HTTP status 400 together.
        val refused = auth.signIn("owner@example.com", "wrong password") as ApiResult.Error
        assertEquals(ApiResult.Error("Invalid login credentials", 400), refused)
    }
}
