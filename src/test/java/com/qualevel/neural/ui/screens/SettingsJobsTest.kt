/*
 * Checks that saveSettings stores a port and a trimmed host through SettingsStore. A fresh
 * SettingsStore on the same context must read both back and still hold the password saved earlier.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun savedServerIsReadBackAfterARestartAndKeepsThePassword() = runBlocking {
        SettingsStore(context).save("localhost", 443, "server-pass")
        val status = mutableStateOf<String?>(null)
        // The host is passed with spaces around it and read back as plain localhost, and the port
        // is read back as the string 8443.
        saveSettings(SettingsStore(context), null, mutableStateOf("8443"), mutableStateOf(" localhost "), status)

        val restarted = SettingsStore(context)
        assertEquals("localhost", restarted.serverHostFlow.first())
        assertEquals("8443", restarted.serverPortFlow.first())
        assertEquals("server-pass", restarted.passwordFlow.first())
        assertTrue(status.value!!.startsWith("Saved"))
    }
}
