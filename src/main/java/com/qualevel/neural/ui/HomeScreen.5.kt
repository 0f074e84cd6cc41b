package com.qualevel.neural.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.qualevel.neural.BrainLifecycle
import com.qualevel.neural.data.AtlasApi
import kotlin.text.substringBefore

private fun effectivePort(u: Uri): Int = when {
    u.port != -1 -> u.port
    u.scheme.equals("https", ignoreCase = true) -> 443
    u.scheme.equals("http", ignoreCase = true) -> 80
    else -> -1
}

private fun isSameOrigin(origin: Uri?, pageUrl: String): Boolean {
    if (origin == null) return false
    val page = Uri.parse(pageUrl)
    val host = origin.host ?: return false
    return origin.scheme.equals(page.scheme, ignoreCase = true) &&
        host.equals(page.host, ignoreCase = true) &&
        effectivePort(origin) == effectivePort(page)
}

@Composable
fun BrainWebView(
    url: String,
    atlasApi: AtlasApi? = null,
    onWebViewReady: (WebView) -> Unit,
    onNativeActivity: (String) -> Unit,
    onPageFinished: () -> Unit = {},
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val permBridge = remember { WebViewPermissionBridge() }
    val currentUrl = rememberUpdatedState(url)

    // Resultado do pedido de permissões do Android: concede à página só os
    // recursos cuja permissão foi dada; os demais recursos passam direto.
    val mediaPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val req = permBridge.pending
        permBridge.pending = null
        if (req == null) return@rememberLauncherForActivityResult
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
            if (granted.isNotEmpty()) req.grant(granted.toTypedArray()) else req.deny()
        } catch (_: Exception) {}
    }

    DisposableEffect(Unit) {
        // Liga a ponte ao launcher enquanto o composable estiver ativo.
        permBridge.requestAndroidPermissions = { _ ->
            mediaPermLauncher.launch(arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
            ))
        }
        onDispose { permBridge.requestAndroidPermissions = null }
    }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                setBackgroundColor(Color.TRANSPARENT)
                setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                isClickable = false
                isFocusable = false
                isFocusableInTouchMode = false
                setOnTouchListener { _, _ -> false }
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    allowContentAccess = true
                    allowFileAccess = false
                    cacheMode = WebSettings.LOAD_DEFAULT

                    // Mantém a página na largura do aparelho, como um app móvel
                    loadWithOverviewMode = true
                    useWideViewPort = true
                }
                // Limpa o cache uma única vez enquanto a versão gravada for menor que 107.
                val prefs = ctx.getSharedPreferences("atlas_webview", 0)
                if (prefs.getInt("last_cleared_version", 0) < 107) {
                    try {
                        clearCache(true)
                        clearFormData()
                    } catch (_: Exception) {}
                    prefs.edit().putInt("last_cleared_version", 107).apply()
                }
                // Copia os cookies de sessão para a origem (esquema + host) da URL.
                try {
                    CookieManager.getInstance().setAcceptCookie(true)
                    CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                    val base = url.substringBefore('?').let { u ->
                        val i = u.indexOf('/', u.indexOf("://") + 3)
                        if (i > 0) u.substring(0, i) else u
                    }
                    atlasApi?.syncSessionCookiesToWebView(base)
                } catch (_: Exception) {}
                addJavascriptInterface(AtlasNativeBridge(onNativeActivity), "AtlasNative")
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        onPageFinished()
                        try {
                            val base = url.substringBefore('?').let { u ->
                                val i = u.indexOf('/', u.indexOf("://") + 3)
                                if (i > 0) u.substring(0, i) else u
                            }
                            atlasApi?.syncSessionCookiesToWebView(base)
                        } catch (_: Exception) {}
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest) {
                        if (!isSameOrigin(request.origin, currentUrl.value)) {
                            try { request.deny() } catch (_: Exception) {}
                            return
                        }
                        val wanted = request.resources
                        val hasCam = ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.CAMERA
                        ) == PackageManager.PERMISSION_GRANTED
                        val hasMic = ContextCompat.checkSelfPermission(
                            ctx, Manifest.permission.RECORD_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                        val needCam = PermissionRequest.RESOURCE_VIDEO_CAPTURE in wanted
                        val needMic = PermissionRequest.RESOURCE_AUDIO_CAPTURE in wanted
                        val ready = (!needCam || hasCam) && (!needMic || hasMic)
                        if (ready) {
                            try { request.grant(wanted) } catch (_: Exception) { request.deny() }
                        } else {
                            // Falta permissão: guarda o pedido e pede ao Android.
                            permBridge.pending = request
                            val act = activity
                            if (act != null) {
                                try {
                                    act.requestPermissions(
                                        arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                                        4107
                                    )
                                } catch (_: Exception) {
                                    permBridge.pending = null
                                    try { request.deny() } catch (_: Exception) {}
                                }
                            } else {
                                val fb = permBridge.requestAndroidPermissions
                                if (fb != null) {
                                    fb(request)
                                } else {
                                    permBridge.pending = null
                                    try { request.deny() } catch (_: Exception) {}
                                }
                            }
                        }
                    }
                }
                onWebViewReady(this)
                BrainLifecycle.setWebView(this)
                loadUrl(url)
            }
        },
        update = { wv ->
            if (wv.url != url) wv.loadUrl(url)
        },
        onRelease = { wv -> wv.destroy() },
    )
}
