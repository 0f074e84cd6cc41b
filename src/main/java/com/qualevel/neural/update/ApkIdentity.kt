/*
 * Carries an APK's package name, version code and signer digests.
 */
package com.qualevel.neural.update

data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val signerSha256: Set<String>
)
