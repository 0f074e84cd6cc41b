// Stand-in for the person's Atlas server (the home AI server the app talks to through AtlasApi).
// It is NOT that server: an in-memory imitation for running the app on this machine. It answers the
// AtlasApi paths in the JSON shapes the app's parsers read, keeps what the app sends and computes its
// answers from that. Where Atlas would run a model (chat, speech, transcription) it answers plainly:
// a reply made from the message, a WAV of silence sized to the text, the transcript the run set.
package com.qualevel.neural.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class AtlasStandIn(
    private val verifyAccessToken: (String) -> AuthStandIn.User?,
    private val releasesDir: File? = null,
) {
    private class Member(val user: AuthStandIn.User, val role: String, val personId: String)
    private class Person(val id: String, val displayName: String, val relation: String, val userId: String)
    private class Profile(val id: String, val name: String, val personId: String)
    // An installation the server knows holds policy revision 1 or higher; the app reads revision 0 as "no policy yet".
    private class Installation(val id: String) {
        var userId = ""; var deviceName = ""; var appSlug = ""; var platform = ""; var appVersion = ""
        var lastSeen = 0.0; var locked = false; var revision = 1L; var appliedRevision = 0L
        var update: JSONObject? = null; var updateRequestedAt = 0.0
    }
    private class Run(val id: String, val userId: String, val prompt: String, val engine: String) {
        var status = "queued"; var version = 1; var scheduledFor: Double? = null; var result = ""
        val createdAt = nowSeconds(); val events = mutableListOf<JSONObject>(); var since = createdAt
    }
    private class Model(val name: String, val sizeBytes: Long) { var running = true }
    private class ModelPull(val id: String, val model: String) { var status = "queued"; var progress = 0.0 }
    private class Device(val id: String, val name: String, val type: String, val readOnly: Boolean, val sensitive: Boolean, val capabilities: JSONArray, val state: JSONObject) {
        var updatedAt = nowSeconds()
    }
    private class Proposal(val json: JSONObject, val userId: String) { var status = "pending" }
    private class StoredFile(val id: String, val userId: String, val meta: JSONObject, val bytes: ByteArray, val sha256: String, val createdAt: Instant) {
        var deletedAt: Double? = null
    }
    private class Upload(val id: String, val userId: String, val meta: JSONObject, val size: Long, val sha256: String) {
        val data = ByteArrayOutputStream()
    }
    private class Attempt(val outcome: String, val event: String, val source: String, val timestamp: Double)

    private val startedAt = nowSeconds()
    private val members = linkedMapOf<String, Member>()
    private val atlasSessions = mutableMapOf<String, String>()
    private val persons = linkedMapOf<String, Person>()
    private val profiles = linkedMapOf<String, Profile>()
    private val speakerSessions = mutableMapOf<String, String>()
    private val installations = linkedMapOf<String, Installation>()
    private val runs = linkedMapOf<String, Run>()
    private val models = linkedMapOf<String, Model>()
    private val pulls = linkedMapOf<String, ModelPull>()
    private val devices = linkedMapOf<String, Device>()
    private val proposals = linkedMapOf<String, Proposal>()
    private val automationAudit = mutableListOf<JSONObject>()
    private val files = linkedMapOf<String, StoredFile>()
    private val uploads = mutableMapOf<String, Upload>()
    private val attempts = mutableListOf<Attempt>()
    private val chats = mutableListOf<JSONObject>()
    private val builds = mutableMapOf<String, Int>()   // app build job id -> status polls answered
    private val clientLogs = mutableListOf<JSONObject>()
    private val tabNotes = mutableListOf<JSONObject>()
    private val overheard = mutableListOf<JSONObject>()
    private var cloudMirror = JSONObject().put("enabled", false)
    private var gpuWorkoutRounds = 0
    private var gpuWorkoutDone = 0
    private var nextTranscript = ""
    private var nextSpeakerProfileId = ""
    private val darkMoon = DarkMoonStandIn()

    init {
        // The home this stand-in pretends to control; proposals change these states once confirmed.
        addDevice("light.living_room", "Living room light", "light", false, false,
            cap("turn_on"), cap("turn_off"), cap("set_brightness", "number").put("minimum", 0).put("maximum", 100),
            state = JSONObject().put("on", false).put("brightness", 0))
        addDevice("climate.hallway", "Hallway thermostat", "climate", false, false,
            cap("set_temperature", "number").put("minimum", 16).put("maximum", 28),
            cap("set_mode", "enum").put("choices", JSONArray(listOf("heat", "cool", "off"))),
            state = JSONObject().put("temperature", 21).put("mode", "heat"))
        addDevice("lock.front_door", "Front door lock", "lock", false, true,
            cap("lock"), cap("unlock"), state = JSONObject().put("locked", true))
        addDevice("sensor.garage_door", "Garage door", "binary_sensor", true, false, state = JSONObject().put("open", false))
    }

    // ---- What a run controls, as the owner or the room would ----

    /** Locks an installation as the owner would from another phone; the next heartbeat reports it. */
    @Synchronized fun lockInstallation(installId: String): Long = installation(installId).also { setLocked(it, true) }.revision

    @Synchronized fun unlockInstallation(installId: String): Long = installation(installId).also { setLocked(it, false) }.revision

    /** The text the next transcription returns, and optionally the voice profile it recognizes. */
    @Synchronized fun setNextTranscript(text: String, speakerProfileId: String = "") {
        nextTranscript = text
        nextSpeakerProfileId = speakerProfileId
    }

    // ---- Routing ----

    private class Req(val call: Call, val groups: List<String>, val member: Member?) {
        val user get() = member!!.user
    }
    private enum class Access { OPEN, SIGNED_IN, OWNER }
    private class Route(val method: String, val pattern: Regex, val access: Access, val handle: (Req) -> Reply)

    private val routes = mutableListOf<Route>()
    private fun on(method: String, path: String, access: Access = Access.SIGNED_IN, handle: (Req) -> Reply) {
        routes += Route(method, Regex(path.replace("{id}", "([^/]+)")), access, handle)
    }

    internal fun handle(call: Call): Reply {
        val route = routes.firstOrNull { it.method == call.method && it.pattern.matches(call.path) }
            ?: return if (routes.any { it.pattern.matches(call.path) }) Reply.error(405, "method_not_allowed", "${call.method} is not allowed here.")
            else Reply.error(404, "not_found", "No such path on this Atlas server: ${call.path}")
        val groups = route.pattern.matchEntire(call.path)!!.groupValues.drop(1).map { java.net.URLDecoder.decode(it, "UTF-8") }
        return synchronized(this) {
            val member = atlasSessions[call.bearer().ifBlank { call.cookie(SESSION_COOKIE) }]?.let { members[it] }
            when {
                route.access != Access.OPEN && member == null -> Reply.error(401, "not_authenticated", "Sign in to your Atlas account.")
                route.access == Access.OWNER && member?.role != "owner" -> Reply.error(403, "owner_only", "Only the owner of this Atlas server can use this.")
                else -> route.handle(Req(call, groups, member))
            }
        }
    }

    init {
        // Health and account
        on("GET", "/api/health/ping", Access.OPEN) { health() }
        on("GET", "/api/health/live", Access.OPEN) { health() }
        on("POST", "/api/account/exchange", Access.OPEN) { exchange(it.call) }
        on("POST", "/api/account/logout", Access.OPEN) { req ->
            atlasSessions.remove(req.call.bearer().ifBlank { req.call.cookie(SESSION_COOKIE) })
            Reply.json(200, JSONObject().put("ok", true), mapOf("Set-Cookie" to "$SESSION_COOKIE=; Path=/; Max-Age=0; Secure; HttpOnly"))
        }
        on("GET", "/api/account/session") { req -> Reply.ok(memberJson(req.member!!)) }

        // Installations
        on("POST", "/api/installations/heartbeat", Access.OPEN) { heartbeat(it) }
        on("GET", "/api/installations", Access.OWNER) {
            Reply.json(200, JSONObject().put("installations", JSONArray(installations.values.map(::installationJson))))
        }
        on("POST", "/api/installations/{id}/lock", Access.OWNER) { req -> known(req)?.let { setLocked(it, true) } ?: unknownInstallation(req) }
        on("POST", "/api/installations/{id}/unlock", Access.OWNER) { req -> known(req)?.let { setLocked(it, false) } ?: unknownInstallation(req) }
        on("POST", "/api/installations/{id}/update-request", Access.OWNER) { req -> known(req)?.let { requestUpdate(it, req.call) } ?: unknownInstallation(req) }

        // Chat, speech and logs
        on("POST", "/api/neural/say") { req -> Reply.ok(chat(req)) }
        on("POST", "/api/neural/say/stream") { req ->
            val reply = chat(req)
            if (!req.call.header("Accept").contains("text/event-stream")) Reply.ok(reply)
            else Reply(200, events = sentences(reply.getString("reply")).map { JSONObject().put("type", "chunk").put("text", it).toString() } +
                JSONObject(reply.toString()).put("type", "done").toString())
        }
        on("POST", "/api/neural/speak") { req -> Reply(200, silenceWav(req.call.json().optString("text")), "audio/wav") }
        on("POST", "/api/voice/tts") { req -> Reply(200, silenceWav(req.call.json().optString("text")), "audio/wav") }
        on("POST", "/api/voice/transcribe") { transcribe(it) }
        on("POST", "/api/voice/enroll") { enroll(it) }
        on("POST", "/api/neural/overhear") { req -> keep(overheard, req); Reply.ok() }
        on("POST", "/api/neural/tab-notes") { req -> keep(tabNotes, req); Reply.ok(JSONObject().put("notes", tabNotes.count { it.optString("user_id") == req.user.id })) }
        on("POST", "/api/neural/cloud-mirror") { req ->
            cloudMirror = JSONObject().put("enabled", req.call.json().optBoolean("enabled")).put("updated_at", nowSeconds())
            Reply.ok(JSONObject(cloudMirror.toString()))
        }
        on("POST", "/api/neural/client-log", Access.OPEN) { req ->
            val body = String(req.call.body, Charsets.UTF_8).trim()
            val entries = if (body.startsWith("[")) JSONArray(body).objects() else listOf(req.call.json())
            clientLogs += entries
            Reply.ok(JSONObject().put("stored", entries.size))
        }

        // Server monitoring and management
        on("GET", "/api/server/overview", Access.OWNER) { Reply.json(200, overview()) }
        on("GET", "/api/server/gpu", Access.OWNER) { Reply.json(200, JSONObject().put("hardware", gpu(advance = true))) }
        on("POST", "/api/server/gpu/workout", Access.OWNER) { req ->
            gpuWorkoutRounds = req.call.json().optInt("rounds", 6).coerceAtLeast(1)
            gpuWorkoutDone = 0
            Reply.ok(JSONObject().put("rounds", gpuWorkoutRounds))
        }
        on("GET", "/api/models", Access.OWNER) { Reply.json(200, inventory()) }
        on("POST", "/api/models/pull", Access.OWNER) { req -> confirmedModel(req) { name ->
            val pull = ModelPull(UUID.randomUUID().toString(), name).also { pulls[it.id] = it }
            Reply.json(200, JSONObject().put("job", pullJson(pull)).put("message", "Pulling $name."))
        } }
        on("POST", "/api/models/unload", Access.OWNER) { req -> confirmedModel(req) { name ->
            val model = models[name] ?: return@confirmedModel Reply.error(404, "not_found", "$name is not on this server.")
            model.running = false
            Reply.ok(JSONObject().put("message", "$name unloaded from GPU memory."))
        } }
        on("POST", "/api/models/delete", Access.OWNER) { req -> confirmedModel(req) { name ->
            val model = models.remove(name) ?: return@confirmedModel Reply.error(404, "not_found", "$name is not on this server.")
            Reply.ok(JSONObject().put("message", "$name deleted, ${model.sizeBytes} bytes freed."))
        } }
        on("GET", "/api/models/assessment/latest", Access.OWNER) { Reply.json(200, assessment()) }
        on("GET", "/api/storage", Access.OWNER) { Reply.json(200, storage()) }
        on("GET", "/api/backups/status", Access.OWNER) { Reply.json(200, serverBackups()) }

        // Durable runs and agent jobs
        on("GET", "/api/jobs", Access.OWNER) { req ->
            runs.values.forEach(::advance); pulls.values.forEach(::advance)
            Reply.json(200, JSONObject().put("jobs", JSONArray(runs.values.filter { it.userId == req.user.id }.map(::runJson) + pulls.values.map(::pullJobRow))))
        }
        on("GET", "/api/runs/{id}", Access.OWNER) { req -> run(req)?.let { advance(it); Reply.json(200, runDetail(it)) } ?: unknownRun() }
        on("GET", "/api/runs/{id}/events", Access.OWNER) { req -> run(req)?.let { run ->
            advance(run)
            val after = req.call.query["after"]?.toLongOrNull() ?: 0L
            Reply.json(200, JSONObject().put("events", JSONArray(run.events.filter { it.getLong("sequence") > after })))
        } ?: unknownRun() }
        for (action in listOf("start", "cancel", "retry", "schedule")) {
            on("POST", "/api/runs/{id}/$action", Access.OWNER) { req -> run(req)?.let { runAction(it, action, req.call.json()) } ?: unknownRun() }
        }
        on("GET", "/api/antigravity/status", Access.OWNER) { req ->
            val model = models.values.firstOrNull { it.running }?.name ?: "atlas-core"
            Reply.json(200, JSONObject().put("authenticated", req.member != null).put("engine_default", "atlas")
                .put("atlas", JSONObject().put("model", model).put("detail", "${runs.values.count { it.status in ACTIVE }} job(s) active")))
        }
        on("POST", "/api/antigravity/jobs", Access.OWNER) { req ->
            val body = req.call.json()
            val prompt = body.optString("prompt").ifBlank { body.optString("message") }.trim()
            if (prompt.isEmpty()) return@on Reply.error(400, "prompt_required", "Write what Atlas AI should do.")
            val run = Run(UUID.randomUUID().toString(), req.user.id, prompt, body.optString("engine", "atlas")).also { runs[it.id] = it }
            event(run, "status", JSONObject().put("from", "created").put("to", "queued"))
            Reply.json(200, JSONObject().put("id", run.id).put("status", run.status))
        }
        on("GET", "/api/antigravity/jobs", Access.OWNER) { req ->
            Reply.json(200, JSONObject().put("jobs", JSONArray(runs.values.filter { it.userId == req.user.id }.map { advance(it); agentJson(it) })))
        }
        on("GET", "/api/antigravity/jobs/{id}", Access.OWNER) { req -> run(req)?.let { advance(it); Reply.json(200, agentJson(it)) } ?: unknownRun() }
        on("POST", "/api/antigravity/jobs/{id}/cancel", Access.OWNER) { req -> run(req)?.let { run ->
            if (run.status in ACTIVE) setStatus(run, "cancelled")
            Reply.json(200, agentJson(run))
        } ?: unknownRun() }

        // Home automation
        on("GET", "/api/automation/status", Access.OWNER) {
            Reply.json(200, JSONObject().put("enabled", true).put("mode", "confirm").put("configured_entities", devices.size)
                .put("external_service_installed", false).put("requires_admin_setup", false).put("local_only", true)
                .put("manifest_id", sha256Hex(devices.keys.joinToString(",").toByteArray()).take(12))
                .put("manifest_status", "active").put("actions_allowed", devices.values.any { !it.readOnly }))
        }
        on("GET", "/api/automation/devices", Access.OWNER) {
            Reply.json(200, JSONObject().put("devices", JSONArray(devices.values.map {
                JSONObject().put("id", it.id).put("name", it.name).put("type", it.type).put("read_only", it.readOnly)
                    .put("sensitive", it.sensitive).put("capabilities", it.capabilities)
            })))
        }
        on("GET", "/api/automation/states", Access.OWNER) {
            Reply.json(200, JSONObject().put("states", JSONArray(devices.values.map {
                JSONObject().put("entity_id", it.id).put("state", it.state).put("updated_at", it.updatedAt)
            })))
        }
        on("GET", "/api/automation/audit", Access.OWNER) { Reply.json(200, JSONObject().put("events", JSONArray(automationAudit))) }
        on("POST", "/api/automation/proposals", Access.OWNER) { propose(it) }
        on("POST", "/api/automation/proposals/{id}/confirm", Access.OWNER) { req -> decide(req, confirm = true) }
        on("POST", "/api/automation/proposals/{id}/cancel", Access.OWNER) { req -> decide(req, confirm = false) }

        // Phone backup
        on("GET", "/api/phone-backup/status") { req ->
            val mine = liveFiles(req.user.id)
            Reply.json(200, JSONObject()
                .put("quota", JSONObject().put("used_bytes", mine.sumOf { it.bytes.size.toLong() }).put("limit_bytes", BACKUP_QUOTA_BYTES))
                .put("file_count", mine.size)
                .put("last_backup_at", mine.maxOfOrNull { it.createdAt }?.toString() ?: "")
                .put("files", JSONArray(mine.sortedByDescending { it.createdAt }.take(PAGE_SIZE).map(::fileJson))))
        }
        on("GET", "/api/phone-backup/files") { filesPage(it) }
        on("GET", "/api/phone-backup/files/{id}/thumbnail") { req -> file(req)?.let { file ->
            val mime = file.meta.optString("mime_type")
            if (mime.startsWith("image/")) Reply(200, file.bytes, mime) else Reply.error(404, "no_preview", "This file has no preview.")
        } ?: unknownFile() }
        on("GET", "/api/phone-backup/files/{id}/content") { req -> file(req)?.let { content(it, req.call) } ?: unknownFile() }
        on("DELETE", "/api/phone-backup/files/{id}") { req -> file(req)?.let { file ->
            file.deletedAt = nowSeconds()
            Reply.ok(JSONObject().put("file_id", file.id).put("undo_until", file.deletedAt!! + UNDO_SECONDS))
        } ?: unknownFile() }
        on("POST", "/api/phone-backup/files/{id}/undo-delete") { req ->
            val file = files[req.groups[0]]?.takeIf { it.userId == req.user.id && it.deletedAt != null }
                ?: return@on Reply.error(410, "undo_expired", "This file can no longer be restored.")
            file.deletedAt = null
            Reply.ok(JSONObject().put("file_id", file.id))
        }
        on("POST", "/api/phone-backup/sessions") { createUpload(it) }
        on("PUT", "/api/phone-backup/sessions/{id}/chunk") { receiveChunk(it) }
        on("POST", "/api/phone-backup/sessions/{id}/complete") { completeUpload(it) }

        // Family, media, shop, security, builds
        on("GET", "/api/family/status", Access.OWNER) { Reply.json(200, family(it)) }
        on("GET", "/api/media/status", Access.OWNER) { req ->
            Reply.json(200, JSONObject().put("enabled", true).put("item_count", mediaFiles(req).size).put("root", "phone-backup"))
        }
        on("GET", "/api/media/items", Access.OWNER) { req ->
            val query = req.call.query["q"].orEmpty().trim()
            Reply.json(200, JSONObject().put("items", JSONArray(mediaFiles(req)
                .filter { query.isEmpty() || it.meta.optString("name").contains(query, ignoreCase = true) }
                .map { JSONObject().put("id", it.id).put("title", it.meta.optString("name")).put("kind", mediaKind(it))
                    .put("age_seconds", (System.currentTimeMillis() - it.createdAt.toEpochMilli()) / 1000) })))
        }
        on("POST", "/api/media/rescan", Access.OWNER) { req -> Reply.ok(JSONObject().put("message", "Rescanned ${mediaFiles(req).size} media item(s).")) }
        on("GET", "/api/shop/dashboard", Access.OWNER) {
            // Nothing in this stand-in sells anything, so the dashboard is that of an empty shop.
            Reply.json(200, JSONObject().put("brand", "Atlas Shop").put("connection", "disconnected").put("mode", "local")
                .put("kpis", JSONObject().put("revenue_mtd", 0.0).put("profit_est_mtd", 0.0).put("orders_mtd", 0)
                    .put("listings_live", 0).put("listings_ready", 0).put("goal_revenue_pct", 0.0).put("goal_profit_pct", 0.0))
                .put("listings", JSONArray()))
        }
        on("GET", "/api/darkmoon/(catalog|business|clients|engagements|targets|reports)", Access.OWNER) { darkMoon.read(it.groups[0]) }
        on("POST", "/api/darkmoon/jobs", Access.OWNER) { darkMoon.start(it.call.json()) }
        on("GET", "/api/darkmoon/jobs/{id}", Access.OWNER) { darkMoon.job(it.groups[0]) }
        on("POST", "/api/darkmoon/assist", Access.OWNER) { darkMoon.assist(it.call.json()) }
        on("GET", "/api/security/status", Access.OWNER) { Reply.json(200, security()) }
        on("GET", "/api/security/auth-attempts", Access.OWNER) { req ->
            val limit = req.call.query["limit"]?.toIntOrNull() ?: 80
            Reply.json(200, JSONObject().put("note", "${attempts.size} sign-in attempt(s) since this server started.")
                .put("attempts", JSONArray(attempts.filter { it.outcome != "success" || req.call.query["failures_only"] != "true" }.takeLast(limit).reversed().map {
                    JSONObject().put("outcome", it.outcome).put("event", it.event).put("source", it.source).put("timestamp", it.timestamp)
                })))
        }
        on("GET", "/api/builds/{id}") { req -> build(req.groups[0]) ?: Reply.error(404, "not_found", "No build with that id on this server.") }

        // Pages and files
        on("GET", "/neural", Access.OPEN) { Reply(200, BRAIN_PAGE.toByteArray(), "text/html; charset=utf-8") }
        on("GET", "/releases/.+", Access.OPEN) { release(it.call.path.removePrefix("/releases/")) }
    }

    // ---- Account ----

    private fun health() = Reply.ok(JSONObject().put("service", "atlas").put("time", nowSeconds().toLong()))

    private fun exchange(call: Call): Reply {
        val token = call.json().optString("access_token").ifBlank { call.bearer() }
        val user = verifyAccessToken(token)
        val recentFailures = attempts.count { it.outcome == "failure" && it.timestamp > nowSeconds() - THROTTLE_WINDOW }
        if (recentFailures >= MAX_FAILURES) {
            attempts += Attempt("throttled", "account_exchange", call.remoteAddress, nowSeconds())
            return Reply.error(429, "throttled", "Too many failed sign-ins. Wait a few minutes and try again.")
        }
        if (user == null) {
            attempts += Attempt("failure", "account_exchange", call.remoteAddress, nowSeconds())
            return Reply.error(401, "invalid_token", "The account token was not accepted.")
        }
        attempts += Attempt("success", "account_exchange", call.remoteAddress, nowSeconds())
        // The first account to sign in to a fresh server owns it.
        val member = members.getOrPut(user.id) {
            val role = if (members.isEmpty()) "owner" else "basic"
            val person = Person(UUID.randomUUID().toString(), user.displayName.ifBlank { user.email.substringBefore('@') },
                if (role == "owner") "owner" else "family", user.id).also { persons[it.id] = it }
            Member(user, role, person.id)
        }
        val session = UUID.randomUUID().toString()
        atlasSessions[session] = user.id
        return Reply.json(200, memberJson(member).put("ok", true).put("token", session).put("expires_in", 3600),
            mapOf("Set-Cookie" to "$SESSION_COOKIE=$session; Path=/; Secure; HttpOnly"))
    }

    private fun memberJson(member: Member) = JSONObject()
        .put("user_id", member.user.id).put("email", member.user.email).put("role", member.role)
        .put("person_linked", profiles.values.any { it.personId == member.personId })

    // ---- Installations ----

    private fun installation(id: String) = installations.getOrPut(id) { Installation(id) }

    private fun known(req: Req) = installations[req.groups[0]]

    private fun unknownInstallation(req: Req) = Reply.error(404, "not_found", "No installation ${req.groups[0]}.")

    private fun setLocked(installation: Installation, locked: Boolean): Reply {
        installation.locked = locked
        installation.revision++
        return Reply.ok(JSONObject().put("revision", installation.revision).put("desired_locked", locked))
    }

    private fun heartbeat(req: Req): Reply {
        val body = req.call.json()
        val id = body.optString("install_id").ifBlank { body.optString("installation_id") }.trim()
        if (id.isEmpty()) return Reply.error(400, "install_id_required", "The heartbeat names no installation.")
        val installation = installation(id)
        req.member?.let { installation.userId = it.user.id }
        installation.deviceName = body.optString("device_name")
        installation.appSlug = body.optString("app_slug").ifBlank { body.optString("app_id") }
        installation.platform = body.optString("platform")
        installation.appVersion = body.optString("app_version")
        installation.appliedRevision = body.optLong("applied_revision", body.optLong("current_revision"))
        installation.lastSeen = nowSeconds()
        // A requested update is done once the device reports that version.
        if (installation.update?.optString("version_name") == installation.appVersion) installation.update = null
        return Reply.json(200, JSONObject().put("install_id", id).put("desired_locked", installation.locked)
            .put("revision", installation.revision).put("desired_update", installation.update ?: JSONObject.NULL))
    }

    private fun requestUpdate(installation: Installation, call: Call): Reply {
        val (channel, manifest) = latestRelease()
            ?: return Reply.error(404, "no_release", "No release is published on this server.")
        installation.update = JSONObject()
            .put("request_id", UUID.randomUUID().toString())
            .put("version_code", manifest.optInt("versionCode"))
            .put("version_name", manifest.optString("versionName"))
            .put("apk_url", "https://${call.hostHeader}/releases/$channel/android/${manifest.optString("apk")}")
            .put("sha256", manifest.optString("sha256").lowercase())
        installation.updateRequestedAt = nowSeconds()
        installation.revision++
        return Reply.ok(JSONObject().put("revision", installation.revision).put("request_id", installation.update!!.getString("request_id")))
    }

    private fun installationJson(it: Installation) = JSONObject()
        .put("install_id", it.id)
        .put("user_email", members[it.userId]?.user?.email.orEmpty())
        .put("device_name", it.deviceName).put("app_slug", it.appSlug).put("platform", it.platform)
        .put("app_version", it.appVersion).put("online", nowSeconds() - it.lastSeen < ONLINE_SECONDS)
        .put("last_seen_at", if (it.lastSeen > 0) iso(it.lastSeen) else "")
        .put("desired_locked", it.locked).put("revision", it.revision).put("applied_revision", it.appliedRevision)
        .put("desired_update_version_code", it.update?.optInt("version_code") ?: 0)
        .put("desired_update_version_name", it.update?.optString("version_name").orEmpty())
        .put("update_request_id", it.update?.optString("request_id").orEmpty())
        .put("update_requested_at", if (it.update != null) iso(it.updateRequestedAt) else "")

    // ---- Chat and voice ----

    private fun chat(req: Req): JSONObject {
        val body = req.call.json()
        val message = body.optString("message").trim()
        val reply = if (message.isEmpty()) "I didn't catch anything to answer." else "You said: $message"
        chats += JSONObject(body.toString()).put("user_id", req.user.id).put("reply", reply).put("at", nowSeconds())
        val answer = JSONObject().put("reply", reply).put("researched", false).put("sources", JSONArray())
        // Asked to build an app, it starts a build that ends after a few status polls; asked for a
        // website, it answers with a one-heading page as the website preview.
        if (Regex("(?i)\\bbuild\\b.*\\bapp\\b").containsMatchIn(message)) {
            answer.put("app_build_job", "app-${builds.size + 1}".also { builds[it] = 0 })
        } else if (Regex("(?i)\\bwebsite\\b").containsMatchIn(message)) {
            val heading = message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            answer.put("website_preview", JSONObject().put("title", "Website draft").put("html", "<h1>$heading</h1>"))
        }
        return answer
    }

    private fun build(id: String): Reply? {
        val polls = builds[id] ?: return null
        builds[id] = polls + 1
        val (status, percent, progress) = listOf(
            Triple("queued", 5, "Queued on Atlas"), Triple("running", 60, "Compiling the app"), Triple("succeeded", 100, "Finished"),
        )[polls.coerceAtMost(2)]
        return Reply.json(200, JSONObject().put("job", JSONObject().put("id", id).put("status", status).put("build_kind", "android")
            .put("progress", progress).put("progress_percent", percent)))
    }

    private fun sentences(text: String) = Regex("(?<=[.!?])\\s+").split(text).filter { it.isNotBlank() }

    /** 16 kHz mono 16-bit silence, about 60 ms a character with at least a quarter second. */
    private fun silenceWav(text: String): ByteArray {
        val samples = 16_000 * (text.length * 60).coerceAtLeast(250) / 1000
        val data = samples * 2
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data)
        }.array()
    }

    private fun transcribe(req: Req): Reply {
        val audio = req.call.multipart()["audio"]?.second ?: req.call.body
        if (audio.isEmpty()) return Reply.error(400, "audio_required", "No audio was sent.")
        val text = nextTranscript.also { nextTranscript = "" }
        val profile = profiles[nextSpeakerProfileId].also { nextSpeakerProfileId = "" }
        val identity = JSONObject().put("matched", profile != null)
        if (profile != null) {
            val session = UUID.randomUUID().toString().also { speakerSessions[it] = profile.id }
            identity.put("profile", JSONObject().put("id", profile.id).put("name", profile.name))
                .put("person", JSONObject().put("id", profile.personId)).put("speaker_session", session)
        }
        return Reply.json(200, JSONObject().put("text", text).put("identity", identity))
    }

    private fun enroll(req: Req): Reply {
        val parts = req.call.multipart()
        fun field(vararg names: String) = names.firstNotNullOfOrNull { parts[it]?.second?.toString(Charsets.UTF_8)?.trim()?.ifEmpty { null } }.orEmpty()
        if (parts["audio"]?.second?.isNotEmpty() != true) return Reply.error(400, "audio_required", "No voice sample was sent.")
        val name = field("name").ifEmpty { return Reply.error(400, "name_required", "Say whose voice this is.") }
        val relation = field("relation")
        val existing = profiles[field("profile_id", "flippie_profile_id")]
        val personId = existing?.personId ?: if (relation.isEmpty() || relation == "self") members[req.user.id]!!.personId
            else Person(UUID.randomUUID().toString(), name, relation, "").also { persons[it.id] = it }.id
        val profile = Profile(existing?.id ?: UUID.randomUUID().toString(), name, personId).also { profiles[it.id] = it }
        return Reply.json(200, JSONObject().put("profile", JSONObject().put("id", profile.id).put("name", profile.name))
            .put("person", JSONObject().put("id", personId)))
    }

    private fun keep(list: MutableList<JSONObject>, req: Req) {
        list += req.call.json().put("user_id", req.user.id).put("received_at", nowSeconds())
    }

    // ---- Monitoring, models, storage ----

    private fun gpu(advance: Boolean): JSONObject {
        if (advance && gpuWorkoutDone < gpuWorkoutRounds) gpuWorkoutDone++
        val working = gpuWorkoutDone < gpuWorkoutRounds
        val loaded = models.values.filter { it.running }.sumOf { it.sizeBytes }
        return JSONObject().put("name", "Atlas GPU (stand-in)")
            .put("busy_percent", if (working) 100 else if (runs.values.any { it.status == "running" }) 50 else 0)
            .put("vram_percent", (loaded * 100.0 / VRAM_BYTES).coerceAtMost(100.0))
            .put("workout", JSONObject().put("running", working)
                .put("progress", if (gpuWorkoutRounds == 0) 0.0 else gpuWorkoutDone.toDouble() / gpuWorkoutRounds))
    }

    private fun overview(): JSONObject {
        runs.values.forEach(::advance); pulls.values.forEach(::advance)
        val rows = runs.values.map(::runJson) + pulls.values.map(::pullJobRow)
        val active = rows.filter { it.getString("status") in ACTIVE }
        val progress = if (active.isEmpty()) 1.0 else active.sumOf { it.getDouble("progress") } / active.size
        return JSONObject().put("phase", if (active.isEmpty()) "idle" else "working")
            .put("phase_label", if (active.isEmpty()) "Server" else "${active.size} job(s) running")
            .put("host", "Atlas").put("overall_progress", progress).put("gpu_hardware", gpu(advance = false))
            .put("jobs_active", JSONArray(active)).put("jobs", JSONArray(rows))
            .put("jobs_recent", JSONArray(rows.filter { it.getString("status") !in ACTIVE }))
            .put("models", inventory()).put("storage", storage()).put("backups", serverBackups())
            .put("assessment", assessment())
    }

    private fun inventory(): JSONObject {
        pulls.values.forEach(::advance)
        return JSONObject()
            .put("models", JSONArray(models.values.map { JSONObject().put("name", it.name).put("size_bytes", it.sizeBytes).put("running", it.running) }))
            .put("jobs", JSONArray(pulls.values.map(::pullJson)))
            .put("free_bytes", DISK_BYTES - usedBytes())
    }

    private fun confirmedModel(req: Req, action: (String) -> Reply): Reply {
        val body = req.call.json()
        val name = body.optString("name").trim()
        if (name.isEmpty()) return Reply.error(400, "name_required", "Name the model.")
        if (!body.optBoolean("confirmed", false)) return Reply.error(428, "confirmation_required", "Confirmation is required for every model action.")
        return action(name)
    }

    private fun advance(pull: ModelPull) {
        when (pull.status) {
            "queued" -> pull.status = "running"
            "running" -> if (pull.progress < 1.0) pull.progress += 0.5 else {
                pull.status = "completed"
                models[pull.model] = Model(pull.model, modelSize(pull.model))
            }
        }
    }

    /** Roughly 0.6 bytes a parameter when the name gives a size such as "8b"; 1 GiB otherwise. */
    private fun modelSize(name: String): Long =
        Regex("(\\d+(?:\\.\\d+)?)b", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(1)?.toDoubleOrNull()
            ?.let { (it * 0.6e9).toLong() } ?: (1L shl 30)

    /** The largest loaded model (else the largest one held) is the one to keep using. */
    private fun assessment(): JSONObject {
        val pick = models.values.filter { it.running }.ifEmpty { models.values.toList() }.maxByOrNull { it.sizeBytes }
            ?: return JSONObject().put("available", false)
        return JSONObject().put("available", true).put("recommended_model", pick.name).put("created_at", nowSeconds().toLong())
    }

    private fun pullJson(pull: ModelPull) = JSONObject().put("id", pull.id).put("model", pull.model).put("status", pull.status)
        .put("progress", pull.progress.coerceAtMost(1.0)).put("detail", "Pull ${pull.model}: ${pull.status}")

    private fun pullJobRow(pull: ModelPull) = JSONObject().put("id", pull.id).put("kind", "model_pull")
        .put("title", "Pull ${pull.model}").put("status", pull.status).put("domain", "models")
        .put("progress", if (pull.status == "completed") 1.0 else pull.progress)

    private fun usedBytes() = models.values.sumOf { it.sizeBytes } + files.values.sumOf { it.bytes.size.toLong() }

    private fun storage() = JSONObject().put("stale", false)
        .put("pools", JSONArray().put(JSONObject().put("name", "atlas").put("health", "ONLINE")
            .put("size_bytes", DISK_BYTES).put("used_bytes", usedBytes())))
        .put("filesystems", JSONArray().put(JSONObject().put("mount", "/srv/atlas")
            .put("size_bytes", DISK_BYTES).put("used_bytes", usedBytes())))
        .put("disks", JSONArray().put(JSONObject().put("name", "disk0").put("size_bytes", DISK_BYTES)))

    /** The server's own backups: an hourly archive of what it holds, taken when it started; no golden copy. */
    private fun serverBackups(): JSONObject {
        val age = (nowSeconds() - startedAt).toLong()
        return JSONObject()
            .put("hourly", JSONObject().put("kind", "hourly").put("available", true).put("fresh", age < 3600)
                .put("archive_size_bytes", usedBytes()).put("age_seconds", age).put("verification_status", "verified"))
            .put("golden", JSONObject().put("kind", "golden").put("available", false).put("fresh", false)
                .put("archive_size_bytes", 0).put("age_seconds", 0).put("verification_status", "missing"))
            .put("latest_success_at", startedAt).put("verification_status", "verified")
    }

    // ---- Runs ----

    private fun run(req: Req) = runs[req.groups[0]]?.takeIf { it.userId == req.user.id }

    private fun unknownRun() = Reply.error(404, "not_found", "No such job.")

    private fun event(run: Run, type: String, payload: JSONObject) {
        run.events += JSONObject().put("id", UUID.randomUUID().toString()).put("sequence", run.events.size + 1L)
            .put("event_type", type).put("payload", payload).put("created_at", nowSeconds())
    }

    private fun setStatus(run: Run, to: String, at: Double = nowSeconds()) {
        event(run, "status", JSONObject().put("from", run.status).put("to", to))
        run.status = to
        run.version++
        run.since = at
    }

    /**
     * A run moves on with the clock, whenever it is read: queued for QUEUED_SECONDS (a scheduled run
     * until its time), running for RUNNING_SECONDS, then completed.
     */
    private fun advance(run: Run) {
        val startAt = run.scheduledFor ?: (run.since + QUEUED_SECONDS)
        if (run.status == "queued" && startAt <= nowSeconds()) setStatus(run, "running", startAt)
        if (run.status == "running" && run.since + RUNNING_SECONDS <= nowSeconds()) {
            run.result = "Done: ${run.prompt}"
            event(run, "artifact", JSONObject().put("name", "result.txt"))
            setStatus(run, "completed", run.since + RUNNING_SECONDS)
        }
    }

    private fun runAction(run: Run, action: String, body: JSONObject): Reply {
        if (body.optInt("version", -1) != run.version) {
            return Reply.json(409, JSONObject().put("ok", false).put("error", "version_conflict")
                .put("detail", "This job changed; refresh and try again.").put("version", run.version))
        }
        val allowed = when (action) {
            "cancel" -> run.status in ACTIVE
            "retry" -> run.status in setOf("failed", "cancelled")
            else -> run.status == "queued"
        }
        if (!allowed) return Reply.error(409, "invalid_state", "A ${run.status} job can't $action.")
        when (action) {
            "cancel" -> setStatus(run, "cancelled")
            "retry" -> { run.scheduledFor = null; setStatus(run, "queued") }
            "schedule" -> { run.scheduledFor = body.optDouble("scheduled_for", nowSeconds()); run.version++ }
            "start" -> { run.scheduledFor = null; setStatus(run, "running") }
        }
        return Reply.ok(runJson(run))
    }

    private fun runJson(run: Run) = JSONObject().put("id", run.id).put("kind", "durable_run").put("title", run.prompt.take(80))
        .put("status", run.status).put("domain", "agents").put("version", run.version)
        .put("scheduled_for", run.scheduledFor ?: JSONObject.NULL).put("cancellable", run.status in ACTIVE)
        .put("retryable", run.status in setOf("failed", "cancelled")).put("artifact_count", if (run.result.isEmpty()) 0 else 1)
        .put("latest_event_sequence", run.events.size.toLong())
        .put("progress", when (run.status) { "queued" -> 0.05; "running" -> 0.45; else -> 1.0 })

    private fun runDetail(run: Run) = runJson(run).put("events", JSONArray(run.events)).put("artifacts",
        JSONArray(if (run.result.isEmpty()) emptyList() else listOf(JSONObject().put("id", "${run.id}-result").put("name", "result.txt")
            .put("media_type", "text/plain").put("size_bytes", run.result.length).put("content", run.result))))

    private fun agentJson(run: Run) = JSONObject().put("id", run.id)
        .put("status", if (run.status == "completed") "succeeded" else run.status)
        .put("progress", "${run.events.size} step(s)").put("partial_result", run.result).put("result", run.result)
        .put("engine", run.engine).put("prompt", run.prompt).put("created_at", run.createdAt)

    // ---- Automation ----

    private fun addDevice(id: String, name: String, type: String, readOnly: Boolean, sensitive: Boolean, vararg caps: JSONObject, state: JSONObject) {
        devices[id] = Device(id, name, type, readOnly, sensitive, JSONArray(caps.toList()), state)
    }

    private fun cap(action: String, valueType: String = "none") = JSONObject().put("action", action).put("value_type", valueType)

    private fun propose(req: Req): Reply {
        val body = req.call.json()
        val device = devices[body.optString("entity_id")] ?: return Reply.error(404, "unknown_entity", "No such device.")
        if (device.readOnly) return Reply.error(403, "read_only", "${device.name} is read-only.")
        val action = body.optString("action")
        val cap = device.capabilities.objects().firstOrNull { it.getString("action") == action }
            ?: return Reply.error(422, "unknown_action", "${device.name} can't $action.")
        val value = body.opt("value")?.takeIf { it != JSONObject.NULL }
        val number = (value as? Number)?.toDouble() ?: value?.toString()?.toDoubleOrNull()
        val valid = when (cap.getString("value_type")) {
            "none" -> value == null
            "number" -> number != null && number >= cap.optDouble("minimum", number) && number <= cap.optDouble("maximum", number)
            "enum" -> value?.toString() in cap.optJSONArray("choices")?.let { c -> (0 until c.length()).map(c::getString) }.orEmpty()
            "boolean" -> value is Boolean || value?.toString() in setOf("true", "false")
            else -> value != null && value.toString().length <= cap.optInt("max_length", Int.MAX_VALUE)
        }
        if (!valid) return Reply.error(422, "invalid_value", "That value isn't allowed for $action.")
        val json = JSONObject().put("approval_id", UUID.randomUUID().toString())
            .put("action_hash", sha256Hex("${device.id}|$action|${value ?: ""}".toByteArray()))
            .put("entity_id", device.id).put("entity_name", device.name).put("action", action)
            .put("value", value ?: JSONObject.NULL).put("sensitive", device.sensitive).put("expires_at", nowSeconds() + PROPOSAL_SECONDS)
        proposals[json.getString("approval_id")] = Proposal(json, req.user.id)
        audit("proposed", device.id, action)
        return Reply.json(200, json)
    }

    private fun decide(req: Req, confirm: Boolean): Reply {
        val proposal = proposals[req.groups[0]] ?: return Reply.error(404, "not_found", "No such proposal.")
        val json = proposal.json
        if (proposal.status != "pending") return Reply.error(409, "already_${proposal.status}", "This proposal was already ${proposal.status}.")
        if (confirm && json.getDouble("expires_at") < nowSeconds()) {
            proposal.status = "expired"
            return Reply.error(410, "expired", "This proposal expired. Propose the action again.")
        }
        val action = json.getString("action")
        val device = devices.getValue(json.getString("entity_id"))
        if (!confirm) {
            proposal.status = "cancelled"
            audit("cancelled", device.id, action)
            return Reply.ok(JSONObject().put("status", "cancelled").put("summary", "${device.name}: $action cancelled."))
        }
        val hash = req.call.json().optString("action_hash")
        if (hash.isNotEmpty() && hash != json.getString("action_hash")) {
            return Reply.error(409, "action_changed", "This approval is for a different action.")
        }
        val value = json.opt("value")
        when {
            action == "turn_on" || action == "turn_off" -> device.state.put("on", action == "turn_on")
            action == "lock" || action == "unlock" -> device.state.put("locked", action == "lock")
            action.startsWith("set_") -> device.state.put(action.removePrefix("set_"), value)
        }
        if (action == "set_brightness") device.state.put("on", (value as? Number)?.toDouble()?.let { it > 0 } ?: true)
        device.updatedAt = nowSeconds()
        proposal.status = "executed"
        audit("executed", device.id, action)
        val summary = "${device.name}: $action" + if (value == null || value == JSONObject.NULL) "" else " to $value"
        return Reply.ok(JSONObject().put("status", "executed").put("summary", summary))
    }

    private fun audit(event: String, entityId: String, action: String) {
        automationAudit += JSONObject().put("ts", nowSeconds()).put("event", event).put("entity_id", entityId).put("action", action)
    }

    // ---- Phone backup ----

    private fun liveFiles(userId: String): List<StoredFile> {
        files.values.removeAll { it.deletedAt?.let { at -> at + UNDO_SECONDS < nowSeconds() } == true }
        return files.values.filter { it.userId == userId && it.deletedAt == null }
    }

    private fun file(req: Req) = liveFiles(req.user.id).firstOrNull { it.id == req.groups[0] }

    private fun unknownFile() = Reply.error(404, "not_found", "No such backup file.")

    private fun mediaKind(file: StoredFile) = file.meta.optString("mime_type").substringBefore('/').let {
        if (it in setOf("image", "video", "audio")) it else "file"
    }

    private fun fileJson(file: StoredFile) = JSONObject().put("id", file.id).put("name", file.meta.optString("name"))
        .put("relative_path", file.meta.optString("relative_path")).put("mime_type", file.meta.optString("mime_type", "application/octet-stream"))
        .put("size_bytes", file.bytes.size.toLong()).put("created_at", file.createdAt.toString())
        .put("modified_at", file.meta.optLong("modified_at")).put("device_id", file.meta.optString("installation_id"))
        .put("media_kind", mediaKind(file)).put("sha256", file.sha256)

    private fun filesPage(req: Req): Reply {
        val q = req.call.query
        val search = q["search"].orEmpty().trim()
        val selected = liveFiles(req.user.id).filter { file ->
            (search.isEmpty() || file.meta.optString("name").contains(search, true) || file.meta.optString("relative_path").contains(search, true)) &&
                (q["media_kind"].isNullOrBlank() || mediaKind(file) == q["media_kind"]) &&
                (q["device_id"].isNullOrBlank() || file.meta.optString("installation_id") == q["device_id"])
        }
        val sorted = when (q["sort"]) {
            "oldest" -> selected.sortedBy { it.createdAt }
            "name" -> selected.sortedBy { it.meta.optString("name").lowercase() }
            "largest" -> selected.sortedByDescending { it.bytes.size }
            else -> selected.sortedByDescending { it.createdAt }
        }
        val start = q["cursor"]?.toIntOrNull()?.coerceIn(0, sorted.size) ?: 0
        val end = (start + PAGE_SIZE).coerceAtMost(sorted.size)
        return Reply.json(200, JSONObject().put("files", JSONArray(sorted.subList(start, end).map(::fileJson)))
            .put("next_cursor", if (end < sorted.size) end.toString() else ""))
    }

    private fun content(file: StoredFile, call: Call): Reply {
        val headers = mapOf("X-Content-SHA256" to file.sha256, "Accept-Ranges" to "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(call.header("Range").trim())
            ?: return Reply(200, file.bytes, file.meta.optString("mime_type", "application/octet-stream"), headers)
        val from = range.groupValues[1].toInt()
        val to = (range.groupValues[2].toIntOrNull() ?: (file.bytes.size - 1)).coerceAtMost(file.bytes.size - 1)
        if (from > to) return Reply(416, headers = mapOf("Content-Range" to "bytes */${file.bytes.size}"))
        return Reply(206, file.bytes.copyOfRange(from, to + 1), file.meta.optString("mime_type", "application/octet-stream"),
            headers + ("Content-Range" to "bytes $from-$to/${file.bytes.size}"))
    }

    private fun createUpload(req: Req): Reply {
        val meta = req.call.json()
        val size = meta.optLong("size_bytes", -1)
        val sha256 = meta.optString("sha256").lowercase()
        if (size < 0 || !sha256.matches(Regex("[0-9a-f]{64}"))) return Reply.error(400, "invalid_file", "The file needs its size and SHA-256.")
        val mine = liveFiles(req.user.id)
        // The same content is kept once: the app is told the file is already there.
        mine.firstOrNull { it.sha256 == sha256 && it.bytes.size.toLong() == size }?.let {
            return Reply.json(200, JSONObject().put("session_id", "").put("id", "").put("file_id", it.id).put("offset", size))
        }
        if (mine.sumOf { it.bytes.size.toLong() } + size > BACKUP_QUOTA_BYTES) {
            return Reply.error(507, "quota_exceeded", "Your backup space on Atlas is full.")
        }
        val upload = uploads[meta.optString("resume_session_id")]?.takeIf { it.userId == req.user.id && it.sha256 == sha256 && it.size == size }
            ?: Upload(UUID.randomUUID().toString(), req.user.id, meta, size, sha256).also { uploads[it.id] = it }
        return Reply.json(200, JSONObject().put("session_id", upload.id).put("id", upload.id).put("file_id", "").put("offset", upload.data.size().toLong()))
    }

    private fun receiveChunk(req: Req): Reply {
        val upload = uploads[req.groups[0]]?.takeIf { it.userId == req.user.id } ?: return Reply.error(404, "not_found", "No such upload session.")
        val received = upload.data.size().toLong()
        val offset = req.call.query["offset"]?.toLongOrNull() ?: req.call.header("Upload-Offset").toLongOrNull() ?: received
        if (offset != received) {
            return Reply.json(409, JSONObject().put("ok", false).put("error", "offset_mismatch")
                .put("detail", "The server has $received bytes of this file.").put("offset", received))
        }
        val chunk = req.call.body
        if (received + chunk.size > upload.size) return Reply.error(400, "too_large", "The chunk runs past the declared file size.")
        upload.data.write(chunk)
        return Reply.json(200, JSONObject().put("offset", upload.data.size().toLong()))
    }

    private fun completeUpload(req: Req): Reply {
        val upload = uploads[req.groups[0]]?.takeIf { it.userId == req.user.id } ?: return Reply.error(404, "not_found", "No such upload session.")
        val bytes = upload.data.toByteArray()
        if (bytes.size.toLong() != upload.size) {
            return Reply.error(409, "incomplete", "The server has ${bytes.size} of ${upload.size} bytes.")
        }
        uploads.remove(upload.id)
        if (sha256Hex(bytes) != upload.sha256) return Reply.error(422, "checksum_mismatch", "The uploaded file doesn't match its SHA-256.")
        val file = StoredFile(UUID.randomUUID().toString(), req.user.id, upload.meta, bytes, upload.sha256, Instant.now())
        files[file.id] = file
        return Reply.json(200, JSONObject().put("file_id", file.id).put("size_bytes", bytes.size))
    }

    // ---- Family, media, security, releases ----

    private fun family(req: Req): JSONObject {
        val header = req.call.header("X-Atlas-Speaker-Session").ifBlank { req.call.query["speaker_session"].orEmpty() }
        val recognized = speakerSessions[header]?.let { profiles[it] }?.let { persons[it.personId] }
        val person = recognized ?: persons.getValue(req.member!!.personId)
        fun personJson(p: Person) = JSONObject().put("id", p.id).put("display_name", p.displayName).put("relation", p.relation)
            .put("spoken_name", p.displayName)
            .put("capabilities", JSONArray(if (members[p.userId]?.role == "owner") listOf("chat", "media", "home") else listOf("chat", "media")))
            .put("voice_profiles", profiles.values.count { it.personId == p.id })
        return JSONObject().put("proof_state", if (recognized != null) "recognized" else "account")
            .put("guidance", if (recognized != null) "Recognized by voice." else "Speak to Atlas so it can recognize who is asking.")
            .put("recognized_person", personJson(person)).put("people", JSONArray(persons.values.map(::personJson)))
    }

    private fun mediaFiles(req: Req) = liveFiles(req.user.id).filter { mediaKind(it) in setOf("image", "video", "audio") }

    private fun security(): JSONObject {
        val window = nowSeconds() - THROTTLE_WINDOW
        return JSONObject()
            .put("authentication", JSONObject()
                .put("audit", JSONObject().put("retained", attempts.size).put("failure", attempts.count { it.outcome == "failure" })
                    .put("blocked", 0).put("throttled", attempts.count { it.outcome == "throttled" && it.timestamp > window }))
                .put("throttle", JSONObject().put("max_failures", MAX_FAILURES).put("window_seconds", THROTTLE_WINDOW.toInt()))
                .put("app_access", JSONObject().put("owner_only", true)))
            .put("transport", JSONObject().put("tls_configured", true))
            .put("android_updates", JSONObject().put("package", "com.qualevel.neural"))
            // This stand-in listens on this machine only.
            .put("remote_access", JSONObject().put("state", "private").put("age_seconds", 0))
    }

    /** The newest manifest (versionCode, versionName, apk, sha256) under releases/<channel>/android/. */
    private fun latestRelease(): Pair<String, JSONObject>? =
        releasesDir?.listFiles()?.flatMap { channel ->
            File(channel, "android").listFiles { f -> f.name.endsWith(".json") }.orEmpty()
                .mapNotNull { f -> runCatching { channel.name to JSONObject(f.readText()) }.getOrNull() }
        }?.filter { it.second.optInt("versionCode") > 0 && it.second.optString("apk").isNotBlank() }
            ?.maxByOrNull { it.second.optInt("versionCode") }

    private fun release(relative: String): Reply {
        val root = releasesDir?.canonicalFile ?: return Reply.error(404, "not_found", "No releases on this server.")
        val file = File(root, java.net.URLDecoder.decode(relative, "UTF-8")).canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) return Reply.error(404, "not_found", "No such release file.")
        val type = when (file.extension) { "json" -> "application/json"; "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream" }
        return Reply(200, file.readBytes(), type)
    }

    private fun iso(seconds: Double) = Instant.ofEpochMilli((seconds * 1000).toLong()).toString()

    private companion object {
        const val SESSION_COOKIE = "atlas_session"
        const val PAGE_SIZE = 100
        const val UNDO_SECONDS = 30.0
        const val PROPOSAL_SECONDS = 120.0
        const val ONLINE_SECONDS = 120.0
        const val THROTTLE_WINDOW = 300.0
        const val MAX_FAILURES = 5
        const val QUEUED_SECONDS = 20.0
        const val RUNNING_SECONDS = 10.0
        const val BACKUP_QUOTA_BYTES = 10L shl 30
        const val DISK_BYTES = 2L shl 40
        const val VRAM_BYTES = 24L shl 30
        val ACTIVE = setOf("queued", "running")

        val BRAIN_PAGE = """
            <!doctype html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>Atlas brain (stand-in)</title>
            <style>body{margin:0;background:#05070d;color:#9fb3ff;font:16px sans-serif;display:flex;align-items:center;justify-content:center;height:100vh}</style>
            </head><body><div id="state">idle</div>
            <script>
            (function () {
              var native = window.AtlasNative, el = document.getElementById('state'), paused = false;
              function show(text) { el.textContent = text; if (native && native.onBrainState) native.onBrainState(text); }
              window.AtlasBrain = {
                setActivity: function (activity) { show(String(activity)); },
                wake: function () { paused = false; show('awake'); },
                pause: function () { paused = true; show('paused'); },
                resume: function () { paused = false; show('idle'); }
              };
              window.openAtlasCamera = function () { show('camera'); };
              window.closeAtlasEyes = function () { show('idle'); };
              if (native && native.onBrainReady) native.onBrainReady();
            })();
            </script></body></html>
        """.trimIndent()
    }
}
