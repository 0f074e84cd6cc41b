package com.qualevel.neural.updater

import android.content.Context
import android.os.Build
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.DesiredInstallationUpdate
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.update.ReleaseManifestParser
import com.qualevel.neural.update.RemoteUpdatePolicy
import com.qualevel.neural.update.UpdateCheckResult
import com.qualevel.neural.update.UpdateChecker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** A failed owner-requested update; code is "HTTP <status>" when Atlas refused the request. */
class UpdateException(val code: String, message: String) : Exception(message)

/** One step of an owner-requested update, shown in the dialog. */
data class UpdateProgress(val message: String)

/**
 * Installs the update the owner requested for this installation. The request is read back from
 * Atlas (the installation heartbeat), checked by RemoteUpdatePolicy, then downloaded and verified
 * by UpdateChecker and handed to Android's installer, which the person still has to approve.
 */
class AtlasUpdater(private val context: Context) {

    suspend fun installDesired(baseUrl: String, token: String, requestId: String, onProgress: (UpdateProgress) -> Unit) {
        val settingsStore = SettingsStore(context)
        onProgress(UpdateProgress("Checking the request with Atlas…"))
        val desired = desiredUpdate(baseUrl, token, settingsStore)
            ?.takeIf { it.requestId == requestId }
            ?: throw UpdateException("STALE", "This update request is no longer current.")
        val info = when (val checked = RemoteUpdatePolicy.evaluate(desired, INSTALLED_VERSION_CODE)) {
            is UpdateCheckResult.Available -> ReleaseManifestParser.rewriteApkUrl(checked.info, baseUrl)
            is UpdateCheckResult.UpToDate -> throw UpdateException("CURRENT", "Atlas Neural already has version ${desired.versionName}.")
            is UpdateCheckResult.Failed -> throw UpdateException("INVALID", checked.message)
        }
        val checker = UpdateChecker(context, settingsStore)
        val apk = checker.downloadUpdate(info) { pct -> onProgress(UpdateProgress("Downloading $pct%")) }
        onProgress(UpdateProgress("Opening Android's installer…"))
        checker.launchInstaller(apk)
    }

    private suspend fun desiredUpdate(baseUrl: String, token: String, settingsStore: SettingsStore): DesiredInstallationUpdate? {
        val body = JSONObject()
            .put("install_id", settingsStore.installationId())
            .put("app_slug", "neural")
            .put("device_name", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("platform", "android")
            .put("app_version", "1.7.13")
            .put("applied_revision", settingsStore.currentInstallationPolicy().revision)
        val request = Request.Builder()
            .url("$baseUrl${AtlasApi.INSTALLATIONS_HEARTBEAT}")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return withContext(Dispatchers.IO) {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw UpdateException("HTTP ${response.code}", "Atlas refused the update check (HTTP ${response.code}).")
                AtlasApi.desiredUpdate(JSONObject(response.body!!.string()))
            }
        }
    }

    private companion object {
        // 107 is the installed app's version code, as UpdateIdentityVerifier has it.
        const val INSTALLED_VERSION_CODE = 107
        val http = OkHttpClient()
    }
}
