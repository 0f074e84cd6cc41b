/*
 * Holds one WebView permission request until Android's permission results arrive, then grants only
 * the matching resources. Whoever receives the page's request stores it in pending and may use
 * requestAndroidPermissions to ask Android. answer must then be called with a results map keyed by
 * permission name. The companion's active field exposes the bridge currently in use.
 */
package com.qualevel.neural.ui

import android.Manifest
import android.webkit.PermissionRequest

internal class WebViewPermissionBridge {
    /**
     * The request may be stored and answered from different threads, so writes must be visible to
     * every thread.
     */
    @Volatile
    var pending: PermissionRequest? = null
    var requestAndroidPermissions: ((Array<String>) -> Unit)? = null

    /** Grants the pending page request only the resources whose Android permission was given. */
    fun answer(results: Map<String, Boolean>) {
        // The request is copied and the slot cleared before answering, so a repeated call finds
        // null and returns.
        val req = pending
        pending = null
        if (req == null) return
        val granted = mutableListOf<String>()
        for (r in req.resources) {
            when (r) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE ->
                    if (results[Manifest.permission.CAMERA] == true) granted.add(r)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE ->
                    if (results[Manifest.permission.RECORD_AUDIO] == true) granted.add(r)
                else -> granted.add(r)
            }
        }
        try {
            // For example, a video and audio request with CAMERA true and RECORD_AUDIO false
            // grants only video. If nothing is granted, the request is denied.
            if (granted.isNotEmpty()) req.grant(granted.toTypedArray()) else req.deny()
        } catch (_: Exception) {}
    }

    companion object {
        /** The brain page's bridge while it is on screen. */
        @Volatile
        var active: WebViewPermissionBridge? = null
    }
}
