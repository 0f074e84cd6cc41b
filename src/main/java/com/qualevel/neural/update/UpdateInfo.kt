/*
 * Describes an offered update; sha256 has no default and must always be given.
 */
package com.qualevel.neural.update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String = "",
    val channel: String = "public",
    val sha256: String
)
