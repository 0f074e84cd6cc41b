/*
 * Sends diagnostic log entries and chat relay requests to a storage HTTP API, gated by a consent
 * flag from setAccepted and a session from setAccountSession. pushLog builds each entry on the
 * caller's thread and hands the upload to one background thread. If the upload fails, the entry is
 * written to a local queue directory, which exists only after init has stored a context.
 * flushQueueToAtlas later posts the queued files to a separate base URL and deletes each one that
 * gets a 2xx response. relaySay writes a request to an inbox path and polls the matching outbox
 * path on the calling thread.
 */
package com.qualevel.neural.bridge

import android.content.Context
import android.os.Build
import android.util.Log
import com.qualevel.neural.data.AtlasApi
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge to Supabase Storage.
 *
 * - Pushes diagnostic logs (once accepted) to Supabase Storage, queueing them locally on failure.
 * - Relays chat requests through an inbox/outbox pair in the relay bucket.
 */
object SupabaseBridge {
    private const val TAG = "SupabaseBridge"

    /**
     * Holds the application context; until init sets it, queueDir returns null, so entries whose
     * upload fails are dropped instead of queued.
     */
    @Volatile private var appCtx: Context? = null
    /**
     * A single worker thread runs uploads and queue flushes one at a time in submission order, so
     * pushLog returns without waiting on the network.
     */
    private val pool: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Consent gate checked by pushLog and relaySay; while it is false, both return before any
     * network work.
     */
    private val accepted = AtomicBoolean(false)
    /**
     * Volatile so background tasks see the latest session; uploadLog and relaySay give up while
     * either field is blank.
     */
    @Volatile private var accountUserId: String = ""
    @Volatile private var accountAccessToken: String = ""

    fun init(context: Context) {
        appCtx = context.applicationContext
    }

    fun setAccepted(value: Boolean) {
        accepted.set(value)
    }

    fun setAccountSession(userId: String, accessToken: String) {
        // Trimming makes whitespace-only input count as blank in later checks.
        accountUserId = userId.trim()
        accountAccessToken = accessToken.trim()
    }

    val projectUrl: String
        get() {
            val url = ""
            // Stripping trailing slashes keeps the appended "/storage/..." paths from getting a
            // double slash.
            return url.trim().trimEnd('/')
        }

    val publishableKey: String
        get() {
            val key = ""
            return key.trim()
        }

    val appSlug: String
        get() {
            val slug = "neural"
            return slug.trim().ifBlank { "neural" }
        }

    /**
     * Requires a value starting with "http" and a non-blank key; pushLog and relaySay check this,
     * but flushQueueToAtlas and publicLatestUrl do not.
     */
    val enabled: Boolean
        get() = projectUrl.startsWith("http") && publishableKey.isNotBlank()

    /**
     * With the default slug, channel "beta" yields
     * .../atlas-releases/android/neural/beta/latest.json.
     */
    fun publicLatestUrl(channel: String = "public"): String {
        return "$projectUrl/storage/v1/object/public/atlas-releases/android/$appSlug/$channel/latest.json"
    }

    fun pushLog(
        event: String,
        text: String = "",
        reply: String = "",
        error: String = "",
        voiceState: String = "",
        extras: JSONObject = JSONObject(),
    ) {
        // When disabled or not accepted, the event is discarded, not queued.
        if (!enabled || !accepted.get()) return
        // Fields are capped (4000 chars for text and reply, 2000 for error, 64 for voice state) to
        // bound entry size, and the timestamp records call time, not upload time.
        val entry = JSONObject()
            .put("", System.currentTimeMillis())
            .put("event", event)
            .put("text", text.take(4000))
            .put("reply", reply.take(4000))
            .put("error", error.take(2000))
            .put("voice_state", voiceState.take(64))
            .put("app_version", "1.7.13")
            .put("app", appSlug)
            .put("device", Build.MODEL)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("extras", extras)
        pool.execute {
            // A failed upload, including one refused for lack of a session, sends the entry to the
            // local queue.
            if (!uploadLog(entry)) queueLocal(entry)
        }
    }

    /** Writes the request to the relay inbox and polls the outbox until a reply arrives or the timeout passes. */
    fun relaySay(
        message: String,
        history: JSONArray = JSONArray(),
        channel: String = "chat",
        profileId: String = "",
        timeoutMs: Long = 90_000L,
    ): JSONObject? {
        // Returns null when disabled, without consent or a session, when the inbox write fails, or
        // on timeout, so callers cannot tell these cases apart.
        if (!enabled || !accepted.get()) return null
        val uid = accountUserId
        val tok = accountAccessToken
        if (uid.isBlank() || tok.isBlank()) return null

        // The dashless UUID names both the inbox and outbox files, which ties the reply to this
        // request.
        val reqId = UUID.randomUUID().toString().replace("-", "")
        val inbox = JSONObject()
            .put("", reqId)
            .put("message", message.take(4000))
            .put("history", history)
            .put("channel", channel)
            .put("profile_id", profileId)
            .put("", System.currentTimeMillis() / 1000.0)
            .put("status", "pending")
            .put("user_id", uid)

        val putPath = "$uid/inbox/$reqId.json"
        if (!putAuthenticatedJson("atlas-relay", putPath, inbox, tok)) return null

        val deadline = System.currentTimeMillis() + timeoutMs
        val outPath = "$uid/outbox/$reqId.json"
        // Blocks the caller, so it must not run on the main thread; it sleeps before each poll, so
        // the default 90 s allows at most about 45 polls, and a missing or unreadable outbox just
        // continues the loop.
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(2000)
            val out = getAuthenticatedJson("atlas-relay", outPath, tok) ?: continue
            val status = out.optString("status")
            // Either a "done" status or any "reply" key ends the wait, and the outbox object is
            // returned unchanged.
            if (status == "done" || out.has("reply")) return out
        }
        return null
    }

    fun flushQueueToAtlas(atlasBaseUrl: String) {
        val base = atlasBaseUrl.trim()
        if (base.isBlank()) return
        pool.execute {
            val dir = queueDir() ?: return@execute
            // listFiles returns null if the directory cannot be listed, which ends the task; only
            // .json files are sent.
            val files = dir.listFiles()?.filter { it.name.endsWith(".json") } ?: return@execute
            for (file in files) {
                try {
                    val json = file.readText()
                    val conn = URL("$base${AtlasApi.CLIENT_LOG}").openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    val token = ""
                    if (token.isNotBlank()) conn.setRequestProperty("X-Atlas-Client-Log-Token", token)
                    OutputStreamWriter(conn.outputStream).use { it.write(json) }
                    val code = conn.responseCode
                    conn.disconnect()
                    // Only a 2xx response deletes the file; any other code or exception leaves it
                    // for a later flush.
                    if (code in 200..299) file.delete()
                } catch (_: Exception) {
                    /* keep the file queued for the next flush */
                }
            }
        }
    }

    private fun uploadLog(body: JSONObject): Boolean {
        val uid = accountUserId
        val tok = accountAccessToken
        if (uid.isBlank() || tok.isBlank()) return false
        val slug = appSlug
        val ts = System.currentTimeMillis()
        // A millisecond timestamp plus 8 UUID characters keeps two entries from the same
        // millisecond from sharing a name.
        val name = "${ts}-${UUID.randomUUID().toString().take(8)}.json"
        val path = "$uid/$slug/$name"
        return putAuthenticatedJson("atlas-logs", path, body, tok)
    }

    private fun putAuthenticatedJson(
        bucket: String,
        path: String,
        body: JSONObject,
        accessToken: String,
    ): Boolean {
        return try {
            val url = URL("${projectUrl}/storage/v1/object/$bucket/$path")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("apikey", publishableKey)
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            // Asks the storage API not to overwrite an existing object, so a name collision makes
            // the write fail instead of replacing data.
            conn.setRequestProperty("x-upsert", "false")
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (e: Exception) {
            Log.d(TAG, "authenticated upload failed: ${e.message}")
            false
        }
    }

    private fun getAuthenticatedJson(bucket: String, path: String, accessToken: String): JSONObject? {
        return try {
            val url = URL("${projectUrl}/storage/v1/object/authenticated/$bucket/$path")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.setRequestProperty("apikey", publishableKey)
            conn.setRequestProperty("Authorization", "Bearer $accessToken")
            val code = conn.responseCode
            // For non-2xx responses the error stream is read, and its content is discarded at the
            // next check.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.readText().orEmpty()
            conn.disconnect()
            // A non-2xx code or an empty body yields null, and malformed JSON throws inside the
            // try, which also yields null.
            if (code !in 200..299 || text.isBlank()) return null
            JSONObject(text)
        } catch (_: Exception) {
            null
        }
    }

    private fun queueDir(): File? {
        val ctx = appCtx ?: return null
        // mkdirs on every call ensures the directory exists before writing or listing.
        return File(ctx.filesDir, "bridge-log-queue").also { it.mkdirs() }
    }

    private fun queueLocal(body: JSONObject) {
        try {
            val dir = queueDir() ?: return
            val name = "${System.currentTimeMillis()}-${UUID.randomUUID().toString().take(6)}.json"
            File(dir, name).writeText(body.toString())
            // Keep only the 80 most recent queued entries
            dir.listFiles()?.sortedBy { it.lastModified() }?.dropLast(80)?.forEach { it.delete() }
        } catch (e: Exception) {
            Log.d(TAG, "queue failed: ${e.message}")
        }
    }
}
