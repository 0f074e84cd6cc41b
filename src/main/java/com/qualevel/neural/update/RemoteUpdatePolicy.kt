/*
 * Decides whether an owner-requested version should be offered. An equal or older version is
 * UpToDate; otherwise the URL and digest are checked first.
 */
package com.qualevel.neural.update

import com.qualevel.neural.data.DesiredInstallationUpdate

object RemoteUpdatePolicy {
    fun evaluate(desired: DesiredInstallationUpdate, installedVersionCode: Int): UpdateCheckResult =
        if (desired.versionCode <= installedVersionCode) UpdateCheckResult.UpToDate
        else if (!desired.apkUrl.startsWith("https://") || !desired.sha256.matches(Regex(""))) {
            UpdateCheckResult.Failed("Remote update metadata is invalid")
        } else {
            // The channel here is UpdateInfo's default.
            UpdateCheckResult.Available(UpdateInfo(desired.versionCode, desired.versionName, desired.apkUrl, "Requested by your Atlas owner", sha256 = desired.sha256))
        }
}
