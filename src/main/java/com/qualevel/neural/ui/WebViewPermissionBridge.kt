package com.qualevel.neural.ui

import android.webkit.PermissionRequest

internal class WebViewPermissionBridge {
    /**
     * Volatile, so a request stored on one thread is seen by other threads.
     */
    @Volatile
    var pending: PermissionRequest? = null
    var requestAndroidPermissions: ((Array<String>) -> Unit)? = null
}
