/*
 * Checks the update rules. ReleaseManifestParser turns a release manifest into an UpdateInfo whose
 * APK URL lies under the server's releases/<channel>/android/ path, and it can move that URL onto
 * another server. UpdateIdentityVerifier throws IllegalArgumentException unless the package,
 * versionCode and signer all fit.
 */
package com.qualevel.neural.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    @Test
    fun manifestNeedsVersionNameAndAPlainApkName() {
        val info = ReleaseManifestParser.parse("https://atlas", "beta", """{"versionCode":120,"versionName":"1.2","apk":"neural-120.apk"}""")
        assertEquals("https://atlas/releases/beta/android/neural-120.apk", info?.apkUrl)
        // A versionCode of 0, an APK name that climbs out of its folder, and a two-character
        // sha256 each make parse return null.
        assertNull(ReleaseManifestParser.parse("https://atlas", "beta", """{"versionCode":0,"versionName":"1.2","apk":"a.apk"}"""))
        assertNull(ReleaseManifestParser.parse("https://atlas", "beta", """{"versionCode":120,"versionName":"1.2","apk":"../a.apk"}"""))
        assertNull(ReleaseManifestParser.parse("https://atlas", "beta", """{"versionCode":120,"versionName":"1.2","apk":"a.apk","sha256":"ab"}"""))
    }

    @Test
    fun apkUrlIsRewrittenOntoTheCurrentServer() {
        val info = UpdateInfo(120, "1.2", "https://old/releases/x/android/n.apk?t=1", channel = "", sha256 = "")
        // Only the file name n.apk is kept. The old host, the channel x and the query are dropped,
        // and the file is placed under the new server's public channel.
        assertEquals("https://new/releases/public/android/n.apk", ReleaseManifestParser.rewriteApkUrl(info, "https://new").apkUrl)
    }

    @Test
    fun identityCheckRefusesOtherPackagesOlderVersionsAndOtherSigners() {
        val signer = setOf(UpdateIdentityVerifier.EXPECTED_SIGNER_SHA256)
        // A versionCode equal to the required 120 passes. Below, 119 fails against 120, and 107
        // fails even with no required code.
        UpdateIdentityVerifier.verify(ApkIdentity("com.qualevel.neural", 120, signer), 120)
        val wrong = listOf(
            ApkIdentity("com.other", 120, signer) to 120,
            ApkIdentity("com.qualevel.neural", 119, signer) to 120,
            ApkIdentity("com.qualevel.neural", 107, signer) to null,
            ApkIdentity("com.qualevel.neural", 120, setOf("ab")) to 120,
        )
        for ((identity, code) in wrong) assertThrows(IllegalArgumentException::class.java) { UpdateIdentityVerifier.verify(identity, code) }
    }
}
