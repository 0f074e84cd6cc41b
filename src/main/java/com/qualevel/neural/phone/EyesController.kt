/*
 * Holds process-wide assistant state as StateFlows (eyes open, listening, status text, answer
 * progress) plus volatile timing deadlines that gate speech handling. Speaking or remembering a
 * reply pushes a cooldown deadline, and markAddressed pushes a conversation deadline. isEchoOfSelf
 * and looksLikeFollowUpIntent read these to decide whether a transcript is the assistant hearing
 * itself or a follow-up without the wake word. beginAnswerEta runs a coroutine that animates a
 * progress fraction until finishAnswerEta or clearAnswerEta cancels it, or until a timeout posts a
 * status. Screen-capture consent results are kept here through storeProjectionPermission.
 */
package com.qualevel.neural.phone

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.SystemClock
import androidx.activity.result.ActivityResultLauncher
import com.qualevel.neural.voice.HeyAtlasWake
import kotlin.math.exp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EyesController {
    private val _eyesOpen = MutableStateFlow(false)
    val eyesOpen: StateFlow<Boolean> = _eyesOpen.asStateFlow()

    private val _listening = MutableStateFlow(false)
    val listening: StateFlow<Boolean> = _listening.asStateFlow()

    private val _status = MutableStateFlow("Eyes closed")
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * Stays 0 with null data until storeProjectionPermission runs, and clearProjection restores
     * that pair.
     */
    var mediaProjectionPermissionResultCode: Int = 0
        private set
    var mediaProjectionPermissionData: Intent? = null
        private set

    fun setEyesOpen(open: Boolean) {
        _eyesOpen.value = open
        _status.value = if (open) "Eyes open — watching screen" else "Eyes closed"
    }

    fun setListening(on: Boolean) {
        _listening.value = on
        // Turning listening off also ends any conversation window, so inConversation reports false
        // at once.
        if (!on) converseUntilMs = 0L
    }

    /**
     * Volatile so that writes from one thread are seen by readers on others.
     */
    @Volatile private var speaking = false
    @Volatile private var coolUntilMs: Long = 0L
    @Volatile private var converseUntilMs: Long = 0L
    @Volatile private var lastSpoken: String = ""

    val isSpeaking: Boolean
        get() = speaking

    fun setSpeaking(on: Boolean) {
        speaking = on
        if (on) {
            // Starting speech sets the cooldown 2 s ahead and replaces any later deadline.
            // Stopping only extends it to at least 1.2 s from now and never shortens it.
            coolUntilMs = System.currentTimeMillis() + 2_000L
        } else {
            coolUntilMs = maxOf(coolUntilMs, System.currentTimeMillis() + 1_200L)
        }
    }

    /** Remember what we spoke so echo detection can ignore it later. */
    fun rememberSpoken(text: String) {
        lastSpoken = text.trim()
        // Cooldown is 40 ms per character, clamped to 1.8–6 s. A 30-character reply gives 1200 ms,
        // which is raised to 1800; a 100-character reply gives 4000 ms.
        val ms = (lastSpoken.length * 40L).coerceIn(1_800L, 6_000L)
        coolUntilMs = System.currentTimeMillis() + ms
    }

    /** User directly addressed Atlas — stay in conversation even if wake word is missed. */
    fun markAddressed(windowMs: Long = 22_000L) {
        converseUntilMs = System.currentTimeMillis() + windowMs
    }

    fun inConversation(): Boolean = System.currentTimeMillis() < converseUntilMs

    fun inSpeakCooldown(): Boolean = System.currentTimeMillis() < coolUntilMs

    /**
     * Natural follow-up that may omit "Hey Atlas" while a conversation is active.
     */
    fun looksLikeFollowUpIntent(transcript: String): Boolean {
        val t = transcript.trim().lowercase()
        // Echoes are rejected before the wake checks, so a replayed reply containing the name is
        // not taken as a follow-up.
        if (t.length < 2 || isEchoOfSelf(t)) return false
        if (HeyAtlasWake.looksLikeWake(t) ||
            Regex("\\batlas\\b").containsMatchIn(t)
        ) {
            return true
        }
        // Splitting on non-word runs can leave an empty first token when the text starts with
        // punctuation; the filter drops it.
        val words = t.split(Regex("\\W+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return false
        // Needs both a keyword and at most 16 words. "what time is it" passes, but a 20-word
        // sentence containing "what" fails.
        return Regex(
            "(?i)\\b(what|how|where|when|why|who|can you|could you|will you|tell me|give me|show me|" +
                "open|close|news|weather|time|date|help|thanks|thank you|yes|no|okay|ok)\\b"
        ).containsMatchIn(t) && words.size <= 16
    }

    fun isEchoOfSelf(transcript: String): Boolean {
        val t = transcript.trim().lowercase()
        if (t.isBlank()) return false
        // Fixed reply phrases and broadcast boilerplate count as echo regardless of timing or
        // lastSpoken.
        if (Regex(
                "(?i)that took too long|try a shorter question|i'?m here — what do you need|" +
                    "go ahead.? i'?m listening|on it\\.|let me check|anytime,? casey|" +
                    "couldn'?t reach my brain|try chat tab|tap the brain|" +
                    "thanks for watching|subscribe|like and subscribe|don'?t forget to|" +
                    "coming up next|commercial break|you'?re watching|" +
                    "i'?m atlas[,.]? (?:casey'?s|kasey'?s) personal|" +
                    "nice to (?:meet|have) you,? morgan|" +
                    "according to open-?meteo|" +
                    "personal assistant and (?:the )?(?:ai|home)"
            ).containsMatchIn(t)
        ) return true
        // The comparison below runs whether or not the cooldown is active; a blank lastSpoken ends
        // it here or at the next check.
        if (!inSpeakCooldown() && lastSpoken.isBlank()) return false
        val last = lastSpoken.lowercase()
        if (last.isBlank()) return false
        // Only the first 100 characters are compared. A heard prefix of 20 or more characters
        // found inside the reply, or the reply prefix found inside the transcript, counts as echo.
        val a = t.take(100)
        val b = last.take(100)
        if (a.length >= 20 && (last.contains(a) || t.contains(b))) return true
        // Takes up to seven words longer than two letters from each prefix. Heard "the weather
        // today looks sunny and warm" against spoken "weather today looks sunny" shares 4 words,
        // so it is an echo.
        val aw = a.split(Regex("\\W+")).filter { it.length > 2 }.take(7)
        val bw = b.split(Regex("\\W+")).filter { it.length > 2 }.take(7)
        if (aw.size >= 4 && aw == bw) return true
        return aw.size >= 4 && bw.isNotEmpty() && aw.intersect(bw.toSet()).size >= 4
    }

    fun setStatus(text: String) {
        _status.value = text
    }

    /**
     * Main.immediate keeps flow writes on the main thread, and SupervisorJob stops one failed job
     * from cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var answerEtaJob: Job? = null

    private val _answerEta = MutableStateFlow<Float?>(null)
    val answerEta: StateFlow<Float?> = _answerEta.asStateFlow()

    fun beginAnswerEta(label: String = "Atlas is thinking…", expectedMs: Long = 28_000L) {
        setStatus(label)
        // Cancelling the previous job keeps a single animation writing _answerEta.
        answerEtaJob?.cancel()
        _answerEta.value = 0f
        // Expected time is clamped to 4–60 s; the timeout fires 14 s after it.
        val expected = expectedMs.coerceIn(4_000L, 60_000L)
        answerEtaJob = scope.launch {
            val start = SystemClock.elapsedRealtime()
            while (isActive) {
                val elapsed = SystemClock.elapsedRealtime() - start
                if (elapsed > expected + 14_000L) {
                    _answerEta.value = null
                    setStatus("That took too long — say Hey Atlas and try again")
                    return@launch
                }
                val t = elapsed.toFloat() / expected.toFloat()
                // Progress is 1 − e^(−2.1t), capped at 0.92. At t = 1 it is about 0.88, and it
                // reaches the cap near t ≈ 1.2 (about 33.5 s for the 28 s default), where the loop
                // breaks.
                val p = (1f - exp(-2.1f * t)).coerceIn(0f, 0.92f)
                _answerEta.value = p
                if (p >= 0.919f) break
                delay(48L)
            }
            // Holds at 0.92, refreshing every 120 ms, until the timeout, then reports the timeout
            // unless the value is already null.
            while (isActive && SystemClock.elapsedRealtime() - start <= expected + 14_000L) {
                _answerEta.value = 0.92f
                delay(120L)
            }
            if (isActive && _answerEta.value != null) {
                _answerEta.value = null
                setStatus("That took too long — say Hey Atlas and try again")
            }
        }
    }

    /**
     * Shows 1 for 200 ms and then hides it. Cancelling first keeps the animation from overwriting
     * the 1. It suspends, so it must be called from a coroutine.
     */
    suspend fun finishAnswerEta() {
        answerEtaJob?.cancel()
        answerEtaJob = null
        _answerEta.value = 1f
        delay(200L)
        _answerEta.value = null
    }

    fun clearAnswerEta() {
        answerEtaJob?.cancel()
        answerEtaJob = null
        _answerEta.value = null
    }

    fun storeProjectionPermission(resultCode: Int, data: Intent?) {
        mediaProjectionPermissionResultCode = resultCode
        mediaProjectionPermissionData = data
    }

    /**
     * Only launches the system consent dialog. The result reaches this object only if the caller
     * passes it to storeProjectionPermission.
     */
    fun requestScreenCapture(launcher: ActivityResultLauncher<Intent>, context: Context) {
        val mpm = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        launcher.launch(mpm.createScreenCaptureIntent())
    }

    fun clearProjection() {
        mediaProjectionPermissionResultCode = 0
        mediaProjectionPermissionData = null
    }

    /**
     * A standalone "atlas", with or without "hey", always counts. Otherwise the flag decides, so
     * passing false accepts every non-blank transcript.
     */
    fun isAddressedToAtlas(transcript: String, requireWakeWhenEyesClosed: Boolean = true): Boolean {
        val t = transcript.trim().lowercase()
        if (t.isBlank()) return false
        if (Regex("\\b(hey\\s+)?atlas\\b").containsMatchIn(t)) return true
        return !requireWakeWhenEyesClosed
    }

    /**
     * Removes only a leading wake phrase plus one comma or colon, ignoring case. "Hey Atlas, what
     * time" becomes "what time", while a mid-sentence "atlas" stays.
     */
    fun stripWake(transcript: String): String {
        return transcript
            .replace(Regex("(?i)^\\s*(hey\\s+)?atlas[,:]?\\s*"), "")
            .trim()
    }
}
