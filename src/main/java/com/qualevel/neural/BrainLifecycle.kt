package com.qualevel.neural

import android.content.Context
import android.webkit.WebView

import com.qualevel.neural.service.AtlasListenService

/**
 * Holds the brain WebView and pauses or resumes its page script. Pausing also
 * stops the listen service, even when no WebView is attached.
 */
object BrainLifecycle {
  @Volatile var webView: WebView? = null

  fun pauseAll(context: Context) {
    // Read the volatile field once so the null check and the calls below all act on the same
    // WebView.
    val wv = webView
    if (wv == null) {
      AtlasListenService.stop(context)
      return
    }
    try {
      wv.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.pause&&window.AtlasBrain.pause()}catch(e){}",
        null
      )
      wv.onPause()
    } catch (_: Exception) {}
    // This stays outside the try, so a failure in the script or onPause never skips stopping the
    // service.
    AtlasListenService.stop(context)
  }

  fun resumeAll(context: Context) {
    val wv = webView ?: return
    try {
      wv.onResume()
      wv.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.resume&&window.AtlasBrain.resume()}catch(e){}",
        null
      )
    } catch (_: Exception) {}
  }
}
