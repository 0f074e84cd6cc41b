/*
 * Throws IllegalArgumentException unless the package, version code and signer digest set all match
 * the expected values.
 */
package com.qualevel.neural.update

object UpdateIdentityVerifier {
    const val EXPECTED_PACKAGE = "com.qualevel.neural"
    const val EXPECTED_SIGNER_SHA256 = ""

    fun verify(identity: ApkIdentity, expectedVersionCode: Int? = null) {
        require(identity.packageName == EXPECTED_PACKAGE) { "Update package identity mismatch" }
        // With an expected code, the versions must match exactly; otherwise the version only has
        // to be newer.
        if (expectedVersionCode != null) {
            require(identity.versionCode == expectedVersionCode.toLong()) { "Update version code mismatch" }
        } else {
            // 107 is the installed app's version code
            require(identity.versionCode > 107L) { "Update version is not newer than the installed app" }
        }
        // The set must contain exactly this one digest, so an APK with extra signers fails.
        require(identity.signerSha256 == setOf(EXPECTED_SIGNER_SHA256)) { "Update signer certificate mismatch" }
    }
}
