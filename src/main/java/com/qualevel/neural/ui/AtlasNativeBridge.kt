/*
 * Receives calls from page JavaScript through the WebView and hands each one to onActivity as a
 * state string.
 */
package com.qualevel.neural.ui

import android.webkit.JavascriptInterface

internal class AtlasNativeBridge(
    private val onActivity: (String) -> Unit,
) {
    @JavascriptInterface
    fun setActivity(state: String) {
        onActivity(state)
    }

    @JavascriptInterface
    fun onBrainReady() {
        onActivity("ready")
    }

    @JavascriptInterface
    fun onBrainState(state: String, text: String) {
        // Only the state string reaches the callback.
        onActivity(state)
    }
}
