/*
 * Speaks text on the device through one shared TextToSpeech engine set to UK English, created on
 * first use. Both public speak calls go through speakInternal, which gets the engine from ensure
 * on the IO dispatcher and then calls speak on the main thread. A shared pending counter rises for
 * each accepted utterance and falls on completion, error or a failed call. awaitIdle polls this
 * counter together with isSpeaking, and stop resets it to zero. If the engine does not initialize
 * within five seconds, it is shut down and cleared so the next call tries again.
 */
package com.qualevel.neural.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * On-device British English speech via Android TextToSpeech (British / `en-GB`).
 * [speakQueued] queues utterances sequentially (QUEUE_ADD).
 */
object LocalTts {

    private const val TAG = "LocalTts"

    /**
     * Volatile so that the lock-free fast path in ensure reads the latest engine reference.
     */
    @Volatile
    private var engine: TextToSpeech? = null

    /**
     * Only the init callback sets this to true; ensure returns a cached engine only while it is
     * true.
     */
    private val ready = AtomicBoolean(false)
    private val lock = Any()

    /**
     * Counts utterances that are queued or playing; every decrement is clamped so the count never
     * drops below zero.
     */
    internal val pending = AtomicInteger(0)

    /** Flushes any queued utterances and speaks [text] next. */
    suspend fun speak(context: Context, text: String): Boolean =
        speakInternal(context, text, TextToSpeech.QUEUE_FLUSH)

    /** Appends to the utterance queue so replies play in order without overlapping. */
    suspend fun speakQueued(context: Context, text: String): Boolean =
        speakInternal(context, text, TextToSpeech.QUEUE_ADD)

    fun stop() {
        try {
            engine?.stop()
        } catch (_: Exception) {
        }
        // Resetting the counter lets awaitIdle return at once instead of waiting on utterances
        // that were dropped.
        pending.set(0)
    }

    /** Waits until the utterance queue is empty and nothing is speaking (or timeout). */
    suspend fun awaitIdle(timeoutMs: Long = 90_000) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            val busy = try {
                pending.get() > 0 || engine?.isSpeaking == true
            } catch (_: Exception) {
                // A failing check counts as idle, which ends the wait instead of spinning until
                // the deadline.
                false
            }
            if (!busy) return
            // Polls every 80 ms; on timeout it returns quietly with no error.
            delay(80)
        }
    }

    private suspend fun speakInternal(context: Context, text: String, queueMode: Int): Boolean {
        val cleaned = text.trim()
        // Blank input counts as success and never touches the engine.
        if (cleaned.isEmpty()) return true
        val appCtx = context.applicationContext
        // ensure may block up to five seconds on its latch, so it runs on IO; a null engine makes
        // the call return false.
        val tts = withContext(Dispatchers.IO) { ensure(appCtx) } ?: return false
        return withContext(Dispatchers.Main) {
            try {
                if (queueMode == TextToSpeech.QUEUE_FLUSH) {
                    // Flushing discards the queue, so the count restarts at 1 for this utterance
                    // alone.
                    pending.set(1)
                } else {
                    pending.incrementAndGet()
                }
                // The id embeds the current count, for example a third queued reply ends in -3.
                val utteranceId = "atlas-${System.currentTimeMillis()}-${pending.get()}"
                val code = tts.speak(cleaned, queueMode, null, utteranceId)
                if (code == TextToSpeech.SUCCESS) {
                    true
                } else {
                    // The utterance was not accepted, so this undoes the increment made above.
                    pending.updateAndGet { (it - 1).coerceAtLeast(0) }
                    false
                }
            } catch (e: Exception) {
                Log.w(TAG, "speak failed: ${e.message}")
                pending.updateAndGet { (it - 1).coerceAtLeast(0) }
                false
            }
        }
    }

    private fun ensure(appCtx: Context): TextToSpeech? {
        engine?.let { existing ->
            if (ready.get()) return existing
        }
        synchronized(lock) {
            // Checks again under the lock because another thread may have finished initializing
            // while this one waited.
            engine?.let { existing ->
                if (ready.get()) return existing
            }
            val latch = CountDownLatch(1)
            val okFlag = AtomicBoolean(false)
            // Declared before construction so the init callback can reference the engine.
            lateinit var tts: TextToSpeech
            tts = TextToSpeech(appCtx) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        tts.language = Locale.UK
                    } catch (_: Exception) {
                    }
                    try {
                        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {}
                            override fun onDone(utteranceId: String?) {
                                pending.updateAndGet { (it - 1).coerceAtLeast(0) }
                            }

                            @Deprecated("Deprecated in Java")
                            override fun onError(utteranceId: String?) {
                                pending.updateAndGet { (it - 1).coerceAtLeast(0) }
                            }

                            override fun onError(utteranceId: String?, errorCode: Int) {
                                pending.updateAndGet { (it - 1).coerceAtLeast(0) }
                            }
                        })
                    } catch (_: Exception) {
                    }
                    // okFlag belongs to this attempt only, so a timeout is still detected even
                    // though ready is shared.
                    okFlag.set(true)
                    ready.set(true)
                } else {
                    ready.set(false)
                }
                latch.countDown()
            }
            engine = tts
            try {
                // Fails on either a five-second timeout or a non-success init status.
                if (!latch.await(5, TimeUnit.SECONDS) || !okFlag.get()) {
                    try {
                        tts.shutdown()
                    } catch (_: Exception) {
                    }
                    engine = null
                    ready.set(false)
                    return null
                }
            } catch (_: InterruptedException) {
                return null
            }
            return tts
        }
    }
}
