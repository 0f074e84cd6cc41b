/*
 * Tracks one build at a time as a StateFlow and polls its status through the API every two seconds
 * on an IO coroutine until the status turns terminal. start seeds a queued snapshot, and
 * ensurePolling runs the loop. Each answer replaces the snapshot and fires onProgress. A terminal
 * answer fires onFinished; for a website build with HTML or a URL, it first publishes a preview
 * and fires onWebsiteReady. The API, the poll job and the callbacks are shared singleton state,
 * and no polling begins until some call has bound an API.
 */
package com.qualevel.neural.build

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.WebsitePreview
import com.qualevel.neural.preview.PreviewItem
import com.qualevel.neural.preview.PreviewKind
import com.qualevel.neural.preview.PreviewStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

object BuildProgressStore {

    /**
     * Replaces all callbacks at once; an omitted argument clears that callback.
     */
    fun bindCallbacks(
        onWebsiteReady: ((WebsitePreview) -> Unit)? = null,
        onFinished: ((LiveBuildProgress) -> Unit)? = null,
        onProgress: ((LiveBuildProgress) -> Unit)? = null,
    ) {
        // The callbacks are invoked from the poll coroutine on Dispatchers.IO, not on the main
        // thread.
        this.onWebsiteReady = onWebsiteReady
        this.onFinished = onFinished
        this.onProgress = onProgress
    }

    /** The chat line that reports a finished build. */
    fun completionMessage(job: LiveBuildProgress): String = when {
        // A failed build shows its error text, or falls back to its last progress text when the
        // error is blank.
        job.status == "succeeded" && job.kind == "website" -> "Website preview ready — open Preview"
        job.status == "succeeded" -> "App build finished — check WhatsApp for the APK"
        job.status == "failed" -> "Build failed: ${job.error.ifBlank { job.progress }}"
        else -> "Build ${job.status}."
    }

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the scope, so later polls
     * can still be launched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollJob: Job? = null
    private var boundApi: AtlasApi? = null
    private var onWebsiteReady: ((WebsitePreview) -> Unit)? = null
    private var onFinished: ((LiveBuildProgress) -> Unit)? = null
    private var onProgress: ((LiveBuildProgress) -> Unit)? = null

    private val _active = MutableStateFlow<LiveBuildProgress?>(null)
    val active: StateFlow<LiveBuildProgress?> = _active.asStateFlow()

    fun start(jobId: String, kind: String = "android", atlasApi: AtlasApi? = null) {
        // Blank IDs are ignored, so the current job and its polling stay as they were.
        if (jobId.isBlank()) return
        // A null argument keeps any API bound earlier.
        atlasApi?.let { boundApi = it }
        // The seed snapshot starts at 2 percent, with an ETA guess of about two minutes for
        // website builds and about eight for others.
        _active.value = LiveBuildProgress(
            jobId = jobId,
            kind = kind,
            status = "queued",
            progress = "Queued on Atlas…",
            percent = 2,
            etaLabel = if (kind == "website") "~2m left" else "~8m left",
        )
        // If no API has ever been bound, this returns without polling.
        ensurePolling(boundApi)
    }

    fun update(progress: LiveBuildProgress) {
        // Only the snapshot is replaced; a running poll loop keeps going and reads this value on
        // its next pass.
        _active.value = progress
    }

    fun clear() {
        // Cancelling the loop comes before emptying the flow, so a pass in flight cannot start
        // another request.
        pollJob?.cancel()
        pollJob = null
        _active.value = null
    }

    fun clearIf(jobId: String) {
        // This does nothing when a different job is now active.
        if (_active.value?.jobId == jobId) clear()
    }

    // Polls the build status every 2s until the active job becomes terminal.
    fun ensurePolling(atlasApi: AtlasApi?) {
        atlasApi?.let { boundApi = it }
        val api = boundApi ?: return
        val current = _active.value ?: return
        if (current.terminal) return
        // Only one loop runs at a time; a second call while it is live adds no loop.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                val job = _active.value ?: break
                if (job.terminal) break
                val res = api.liveBuildStatus(job.jobId)
                // A start or clear during the request replaced the job; its answer is dropped.
                if (_active.value?.jobId != job.jobId) continue
                if (res is ApiResult.Success) {
                    // When no parsed JSON is supplied, the raw body is parsed; if that fails, the
                    // pass is skipped and retried after the delay.
                    val body = res.json ?: runCatching { JSONObject(res.body) }.getOrNull()
                    // Accepts both a body wrapping the job under "job" and a flat job object.
                    val buildJson = body?.optJSONObject("job") ?: body
                    if (buildJson != null) {
                        // Kind precedence: top-level "kind", then "build_kind", then the current
                        // kind. For example, "" and "website" give "website"; if both are blank,
                        // "android" stays.
                        val kind = (body?.optString("kind") ?: "")
                            .ifBlank { buildJson.optString("build_kind") }
                            .ifBlank { job.kind }
                        val next = LiveBuildProgress.fromJobJson(buildJson, kind)
                        _active.value = next
                        onProgress?.invoke(next)
                        if (next.terminal) {
                            // A preview is published only when a website build produced HTML or a
                            // URL.
                            if (next.kind == "website" &&
                                (next.websitePreviewHtml.isNotBlank() || next.websitePreviewUrl.isNotBlank())
                            ) {
                                val title = next.websitePreviewTitle.ifBlank { "Website preview" }
                                val wp = WebsitePreview(
                                    title = title,
                                    html = next.websitePreviewHtml,
                                    url = next.websitePreviewUrl,
                                    id = next.websitePreviewId,
                                )
                                PreviewStore.publish(
                                    PreviewItem(
                                        title = wp.title,
                                        kind = if (wp.html.isNotBlank()) PreviewKind.Html else PreviewKind.Url,
                                        html = wp.html,
                                        url = wp.url,
                                    ),
                                    true,
                                )
                                onWebsiteReady?.invoke(wp)
                            }
                            // Fires for every terminal result, after any website callback.
                            onFinished?.invoke(next)
                            break
                        }
                    }
                }
                // Non-success results fall through to here as well, so failed requests are retried
                // every two seconds.
                delay(2_000)
            }
        }
    }
}
