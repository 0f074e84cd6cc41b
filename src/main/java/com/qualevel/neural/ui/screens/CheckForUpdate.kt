/*
 * Runs an update check against the Atlas server and reports each step through Compose MutableState
 * holders owned by the caller. updateFromAtlas checks for an update. If one is available, it
 * downloads the APK with percentage progress and opens the installer, but first sends the user to
 * the unknown-apps settings screen when install permission is missing. checkForUpdate only checks
 * and reports, storing any found update in pendingUpdate. Both build a fresh UpdateChecker on
 * every call.
 */
package com.qualevel.neural.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.update.UpdateCheckResult
import com.qualevel.neural.update.UpdateChecker
import com.qualevel.neural.update.UpdateInfo

internal suspend fun updateFromAtlas(
    context: Context,
    settingsStore: SettingsStore,
    checkingUpdate: MutableState<Boolean>,
    updateProgress: MutableState<String?>,
    downloadPct: MutableState<Int?>,
    statusMessage: MutableState<String?>,
    pendingUpdate: MutableState<UpdateInfo?>,
) {
    // Progress from an earlier run is cleared first, so a stale percentage never shows during the
    // new check.
    checkingUpdate.value = true
    updateProgress.value = null
    downloadPct.value = null
    statusMessage.value = "Checking Atlas server for updates…"

    val checker = UpdateChecker(context, settingsStore)
    when (val result = checker.checkForUpdate()) {
        is UpdateCheckResult.Available -> {
            pendingUpdate.value = result.info
            statusMessage.value = "Update ready: v${result.info.versionName}. Downloading…"
            // The checking flag drops before the download, so download progress is shown only
            // through updateProgress and downloadPct.
            checkingUpdate.value = false
            runCatching {
                if (!checker.canRequestInstallPackages()) {
                    statusMessage.value = "Allow Install unknown apps for Atlas Neural, then tap Update again."
                    val settingsIntent = Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}"),
                    ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    // A failure to open settings is ignored, and the status message still tells
                    // the user what to do.
                    runCatching { context.startActivity(settingsIntent) }
                    // runCatching is inline, so this return leaves updateFromAtlas itself, with
                    // progress left null until the user taps Update again.
                    return
                }
                updateProgress.value = "Downloading…"
                downloadPct.value = 0
                val apk = checker.downloadUpdate(result.info) { pct ->
                    downloadPct.value = pct
                    updateProgress.value = "Downloading $pct%"
                }
                downloadPct.value = 100
                updateProgress.value = "Opening installer…"
                statusMessage.value = "Installing v${result.info.versionName}. If Play Protect appears → Install anyway."
                context.startActivity(checker.buildInstallIntent(apk))
                downloadPct.value = null
            }.onFailure { err ->
                statusMessage.value = "Update failed: ${err.message}"
                // Any exception from the permission check, the download or the installer launch
                // ends here, showing its message and clearing progress.
                updateProgress.value = null
                downloadPct.value = null
            }
            checkingUpdate.value = false
            return
        }
        is UpdateCheckResult.UpToDate -> {
            checkingUpdate.value = false
            statusMessage.value = "✅ Atlas Neural is up to date."
        }
        is UpdateCheckResult.Failed -> {
            checkingUpdate.value = false
            statusMessage.value = "❌ ${result.message}"
        }
    }
    // Only the UpToDate and Failed branches reach this line, because the Available branch returns
    // early.
    checkingUpdate.value = false
}

suspend fun checkForUpdate(
    context: Context,
    settingsStore: SettingsStore,
    checkingUpdate: MutableState<Boolean>,
    statusMessage: MutableState<String?>,
    pendingUpdate: MutableState<UpdateInfo?>,
) {
    checkingUpdate.value = true
    val checker = UpdateChecker(context, settingsStore)
    val result = checker.checkForUpdate()
    checkingUpdate.value = false
    val status = when (result) {
        is UpdateCheckResult.Available -> {
            "⬆ Update available: v${result.info.versionName} — tap Update now above"
        }
        is UpdateCheckResult.UpToDate -> {
            "✅ Atlas Neural is up to date."
        }
        is UpdateCheckResult.Failed -> {
            "❌ ${result.message}"
        }
    }
    statusMessage.value = status
    // pendingUpdate is only set here and never cleared, so an update found earlier survives a
    // later failed check.
    if (result is UpdateCheckResult.Available) {
        pendingUpdate.value = result.info
    }
}
