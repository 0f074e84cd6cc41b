package com.qualevel.neural.jobs

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat

import com.qualevel.neural.MainActivity
import com.qualevel.neural.R
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.data.TypedApiResult
import com.qualevel.neural.data.jobs.AtlasJob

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
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONArray
import org.json.JSONObject

// Watches the server's long-running jobs and posts a notification when one
// finishes.
//
// A single app-scoped poll loop reads the server overview. Each poll:
//   * exposes the head job's phase + progress as a `Snapshot`, and
//   * diffs the active set against what we last saw — any job that was running
//     and is now in `jobs_recent` (or simply gone) is reported via a
//     notification that names it and its outcome.
// Durable runs are reported from their run events instead.
object JobMonitor {
    private const val TAG = "JobMonitor"
    private const val POLL_MS = 5_000L
    private const val NOTIF_BASE = 4500

    data class Snapshot(
        val phaseLabel: String,        // e.g. "Working", "2 jobs running", "Server quiet"
        val overallProgress: Float,    // 0..1, 0 when nothing is running
        val activeCount: Int,
        val topJob: ActiveJob?,        // the one to headline
        val host: String,
    )

    data class ActiveJob(
        val id: String,
        val title: String,
        val status: String,
        val progress: Float,           // 0..1
        val domain: String,
        val kind: String,
    )

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loopJob: Job? = null
    private var api: AtlasApi? = null
    private var appContext: Context? = null
    private var ledger: JobNotificationLedger? = null

    // Last seen active set, for diffing on the next poll.
    private val knownActive = LinkedHashMap<String, ActiveJob>()
    private var seeded = false   // first poll seeds the baseline, notifies nothing
    private var notifSeq = 0
    // One tick at a time, from the loop or tickOnce, since both change the state above.
    private val tickLock = Mutex()

    private val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot: StateFlow<Snapshot?> = _snapshot.asStateFlow()

    fun start(context: Context, atlasApi: AtlasApi) {
        if (InstallationLockGuard.deniesCapabilities) return
        appContext = context.applicationContext
        api = atlasApi
        ledger = JobNotificationLedger(context.applicationContext)
        // A repeat call still refreshes the context, api and ledger above, but never launches a
        // second loop.
        if (loopJob?.isActive == true) return
        loopJob = scope.launch {
            while (isActive) {
                tickLock.withLock { tick() }
                // The delay starts after tick returns, so the real interval is the poll time plus
                // five seconds.
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        loopJob?.cancel()
        loopJob = null
    }

    /** Fire one overview poll immediately, outside the background cadence. */
    suspend fun tickOnce() { tickLock.withLock { tick() } }

    private suspend fun tick() {
        // The guard is checked on every tick too, so the loop stops itself if capabilities are
        // denied after start.
        if (InstallationLockGuard.deniesCapabilities) {
            stop()
            return
        }
        val client = api ?: return
        when (val r = client.serverOverview()) {
            is ApiResult.Error -> Log.d(TAG, "poll failed: ${r.message}")
            is ApiResult.Success -> {
                // A success without a JSON body skips both the overview and the durable events for
                // this tick.
                val root = r.json ?: return
                applyOverview(root)
                consumeDurableEvents()
            }
        }
    }

    /** Durable runs are notified from their run events, read from each run's
     *  ledger cursor onward. */
    private suspend fun consumeDurableEvents() {
        val client = api ?: return
        val durableLedger = ledger ?: return
        // If the typed jobs call fails, durable events wait until the next successful poll.
        val jobs = (client.typedJobs() as? TypedApiResult.Success)?.value ?: return
        jobs.filter { it.isDurableRun }.forEach { job ->
            val events = client.runEvents(job.id, durableLedger.cursor(job.id))
            if (events is TypedApiResult.Success) {
                durableLedger.consume(job.id, events.value).forEach { event ->
                    notifyTerminalEvent(job, event.payload.optString("to"))
                }
            }
        }
    }

    private fun applyOverview(root: JSONObject) {
        // Prefer `jobs_active`; fall back to `jobs` filtered to live
        // statuses when it is empty.
        var active = parseJobs(root.optJSONArray("jobs_active"))
        // An empty `jobs_active` and a missing one both trigger the fallback.
        if (active.isEmpty()) {
            active = parseJobs(root.optJSONArray("jobs"))
                .filter { isActiveStatus(it.status) }
        }

        // A server-supplied phase label wins over the count-based label.
        val phase = root.optString("phase_label", "")
        val label = when {
            phase.isNotBlank() -> phase
            active.isEmpty() -> "Server quiet"
            active.size == 1 -> "Working"
            else -> "${active.size} jobs running"
        }
        val overall = root.optDouble("overall_progress", Double.NaN).let {
            // NaN marks an absent overall_progress. The fallback is the highest job progress, e.g.
            // jobs at 0.2 and 0.7 give 0.7, or 0 with no active jobs.
            if (it.isNaN()) active.maxOfOrNull { j -> j.progress } ?: 0f else it.toFloat().coerceIn(0f, 1f)
        }
        // With tied progress, maxByOrNull keeps the earliest job in list order.
        val top = active.maxByOrNull { j -> j.progress } ?: active.firstOrNull()
        _snapshot.value = Snapshot(
            phaseLabel = label,
            overallProgress = overall,
            activeCount = active.size,
            topJob = top,
            host = root.optString("host", ""),
        )

        // Durable runs stay out of the baseline and diff because consumeDurableEvents notifies
        // them from their run events.
        val activeNeural = active.filter { it.kind != "durable_run" }
        val nextById = activeNeural.associateBy { it.id }
        if (!seeded) {
            // First tick just seeds the baseline — don't celebrate work that
            // was already finished before we started watching.
            knownActive.clear()
            knownActive.putAll(nextById)
            seeded = true
            return
        }

        // Anything we were watching that is no longer active has finished.
        // Durable runs are left out here; they are notified from their events above.
        (knownActive.keys - nextById.keys).forEach { finishedId ->
            val was = knownActive.remove(finishedId) ?: return@forEach
            // A matching `jobs_recent` entry supplies the real outcome. A job that simply vanished
            // is reported as completed.
            val recent = parseJobs(root.optJSONArray("jobs_recent")).firstOrNull { it.id == finishedId }
            notifyFinished(recent ?: was.copy(status = "completed", progress = 1f))
        }
        // Keep tracking the still-active ones for the next diff.
        nextById.forEach { (id, job) -> knownActive[id] = job }
    }

    private fun notifyFinished(job: ActiveJob) {
        val ctx = appContext ?: return
        val status = job.status.lowercase()
        // Any status that is not failed or cancelled counts as success, including unknown ones, so
        // only failed and cancelled jobs get high priority.
        val ok = status in setOf("completed", "done", "success", "") ||
            !(isFailedStatus(status) || status == "cancelled" || status == "canceled")
        val title = when {
            isFailedStatus(status) -> "Atlas job failed"
            status == "cancelled" || status == "canceled" -> "Atlas job cancelled"
            else -> "Atlas job done"
        }
        val body = buildString {
            append(job.title.take(80))
            if (job.domain.isNotBlank()) append(" · ").append(job.domain)
            // "completed" is left out of the body because the title already says done.
            if (status.isNotBlank() && status != "completed") append(" ($status)")
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means every job notification shares one
        // PendingIntent that opens MainActivity. Android 12+ requires FLAG_IMMUTABLE or
        // FLAG_MUTABLE.
        val pi = PendingIntent.getActivity(
            ctx, 0, Intent(ctx, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Ids cycle through NOTIF_BASE..NOTIF_BASE+99 (4501 first, then 4500 after the wrap). The
        // 101st notification replaces the one posted 100 earlier.
        notifSeq = (notifSeq + 1) % 100
        val id = NOTIF_BASE + notifSeq
        val n = NotificationCompat.Builder(ctx, "atlas_jobs")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(if (ok) NotificationCompat.PRIORITY_DEFAULT else NotificationCompat.PRIORITY_HIGH)
            .build()
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        mgr?.notify(id, n)
        Log.i(TAG, "notified finished job ${job.id}: $title — $body")
    }

    private fun notifyTerminalEvent(job: AtlasJob, status: String) {
        notifyFinished(
            ActiveJob(
                id = job.id,
                title = job.title,
                status = status,
                progress = 1f,
                domain = job.domain,
                kind = job.kind,
            ),
        )
    }

    private fun parseJobs(array: JSONArray?): List<ActiveJob> {
        if (array == null) return emptyList()
        val out = ArrayList<ActiveJob>(array.length())
        for (i in 0 until array.length()) {
            val o = array.opt(i) as? JSONObject ?: continue
            // When both id fields are blank, the synthetic id mixes the array position with the
            // title, so two untitled entries still get distinct keys.
            val id = o.optString("id").ifBlank { o.optString("job_id").ifBlank { "job-$i-${o.optString("title")}" } }
            val status = o.optString("status", o.optString("state", "unknown"))
            out.add(
                ActiveJob(
                    id = id,
                    title = o.optString("title", o.optString("task", "Atlas job")).ifBlank { "Atlas job" },
                    status = status,
                    progress = o.optDouble("progress", statusProgress(status)).toFloat().coerceIn(0f, 1f),
                    domain = o.optString("domain", ""),
                    kind = o.optString("kind", ""),
                ),
            )
        }
        return out
    }

    private fun isActiveStatus(status: String): Boolean {
        val s = status.lowercase()
        return s in setOf("created", "running", "queued", "pending", "busy", "active", "working", "waiting_approval", "paused")
    }

    private fun isFailedStatus(status: String): Boolean =
        status.lowercase() in setOf("failed", "error", "timed_out", "timeout")

    /** Phase→progress fallback when the server omits numeric progress. */
    private fun statusProgress(status: String): Double = when (status.lowercase()) {
        "queued", "pending" -> 0.05
        "running", "busy", "working", "active" -> 0.45
        "completed", "done", "failed", "canceled", "cancelled", "timed_out" -> 1.0
        else -> 0.0
    }
}
