package com.qualevel.neural.data

/** One installation of an Atlas app, as the owner's "App installs" screen lists it. */
data class ManagedInstallation(
    val installId: String,
    val userName: String,
    val deviceName: String,
    val appSlug: String,
    val platform: String,
    val appVersion: String,
    val online: Boolean,
    val lastSeen: String,
    val locked: Boolean,
    val revision: Long,
    val appliedRevision: Long,
    val desiredUpdateVersionCode: Int?,
    val desiredUpdateVersionName: String,
    val desiredUpdateRequestId: String,
    val updateRequestedAt: String,
)
