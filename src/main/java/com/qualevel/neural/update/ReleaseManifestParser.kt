/*
 * Turns a release manifest JSON body into UpdateInfo, building the download URL from a base
 * address, channel and file name. It can also re-point an existing UpdateInfo at another base.
 */
package com.qualevel.neural.update

import java.io.File
import org.json.JSONObject

object ReleaseManifestParser {
    fun parse(base: String, channel: String, body: String): UpdateInfo? {
        val root = JSONObject(body)
        val code = root.optInt("versionCode", -1)
        val name = root.optString("versionName", "")
        val apk = root.optString("apk", "")
        val sha256 = root.optString("sha256", "").lowercase()
        // The apk value must equal its own file name, so names with a directory part are rejected;
        // any failed field check returns null.
        if (code <= 0 || name.isBlank() || apk.isBlank() || apk != File(apk).name || !sha256.matches(Regex(""))) return null
        val url = "${base.trimEnd(*charArrayOf())}/releases/$channel/android/$apk"
        return UpdateInfo(code, name, url, root.optString("notes", ""), channel, sha256)
    }

    fun rewriteApkUrl(info: UpdateInfo, base: String): UpdateInfo {
        val encodedName = info.apkUrl.substringAfterLast('/').substringBefore('?')
        // A blank name or one containing a path separator leaves the info unchanged.
        if (encodedName.isBlank() || encodedName != File(encodedName).name) return info
        val channel = info.channel.ifBlank { "public" }
        return info.copy(apkUrl = "${base.trimEnd(*charArrayOf())}/releases/$channel/android/$encodedName")
    }
}
