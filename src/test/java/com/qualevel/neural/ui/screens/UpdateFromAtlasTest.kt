/*
 * Publishes a release manifest and an unsigned APK in a cache folder that the started servers
 * serve. It then runs updateFromAtlas with its five state holders and checks where the flow ends.
 * The expected end is that the release is found and shown as pending, the identity check refuses
 * the APK, and the progress percent is cleared. Checking must be false again, and no APK may be
 * left in the updates cache.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.stubs.StandIns
import com.qualevel.neural.update.UpdateInfo
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Settings' "Update now" against the Atlas stand-in publishing a newer release whose APK is unsigned. */
@RunWith(RobolectricTestRunner::class)
class UpdateFromAtlasTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val releases = File(context.cacheDir, "releases/public/android").apply { mkdirs() }
    /**
     * releasesDir is the cache's releases folder. Its public subfolder is the channel, so files
     * here are served under releases/public/android/.
     */
    private val standIns = StandIns.start(releasesDir = releases.parentFile!!.parentFile)

    @After
    fun tearDown() = standIns.stop()

    @Test
    fun anUpdateIsFoundDownloadedAndRefusedByTheIdentityCheck() = runBlocking {
        val apk = unsignedApk(versionCode = 120)
        val manifest = """{"versionCode":120,"versionName":"1.8.0","apk":"atlas-neural-120.apk","sha256":"","notes":"n"}"""
        File(releases, "latest.json").writeText(manifest)
        File(releases, "atlas-neural-120.apk").writeBytes(apk)
        val store = SettingsStore(context)
        store.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true))
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)

        val checking = mutableStateOf(false)
        val progress = mutableStateOf<String?>(null)
        val pct = mutableStateOf<Int?>(null)
        val status = mutableStateOf<String?>(null)
        val pending = mutableStateOf<UpdateInfo?>(null)
        // The state holders are read right after this call, so the flow has ended by the time it
        // returns.
        updateFromAtlas(context, store, checking, progress, pct, status, pending)

        assertEquals("1.8.0", pending.value?.versionName)
        // The refusal is reported through status with the identity check's message, after pending
        // already holds 1.8.0.
        assertEquals("Update failed: Update package identity mismatch", status.value)
        assertEquals(null, pct.value)
        assertFalse(checking.value)
        // The refused APK is removed from the updates cache.
        assertFalse(File(context.cacheDir, "updates/atlas-neural-120.apk").exists())
    }

    /**
     * An APK holding only a manifest of this package, made by the build's aapt and signed by no one:
     * Android reads no identity from it, so the identity check refuses it as another package.
     */
    private fun unsignedApk(versionCode: Int): ByteArray {
        val dir = File(context.cacheDir, "apk-src").apply { mkdirs() }
        // The manifest's versionCode matches the release's 120, so the version is not what differs
        // from the expected identity.
        val manifest = File(dir, "AndroidManifest.xml").apply {
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.qualevel.neural" android:versionCode="$versionCode" android:versionName="x"><application/></manifest>""")
        }
        val apk = File(dir, "u.apk")
        // aapt is taken from the PATH with framework resources at a fixed path on this machine,
        // and -f overwrites an earlier u.apk.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
            .redirectErrorStream(true).start()
        // Requiring exit code 0 makes a missing or failing aapt stop the test here instead of
        // producing an empty APK.
        assertEquals(0, aapt.waitFor())
        return apk.readBytes()
    }
}
