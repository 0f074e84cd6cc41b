/*
 * Captures microphone audio into an AAC-encoded MPEG-4 file under the app cache, with at most one
 * MediaRecorder held at a time. start builds the file and recorder, stop finalizes and releases it
 * and returns the file, and cancel stops and deletes it. recordUntilSilence wraps start and stop
 * in a polling loop that ends on maximum duration, on no speech within a wait window, or on a
 * quiet gap after speech. The recorder field is the shared state: null means idle, and isRecording
 * reads it.
 */
package com.qualevel.neural.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

/**
 * Records audio. Can stop after silence (simple amplitude-based voice activity detection).
 */
class VoiceRecorder(private val context: Context) {

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    val isRecording: Boolean get() = recorder != null

    fun start(): File {
        // Releases any earlier recorder first so only one is ever live; the earlier file is kept,
        // not deleted.
        stop()
        val cacheDir = File(context.cacheDir, "voice").apply { mkdirs() }
        val file = File(cacheDir, "atlas_voice_${System.currentTimeMillis()}.m4a")
        // Set before the recorder is built so stop returns this file.
        outputFile = file

        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        // The setters run in the order MediaRecorder requires: source, format, encoder and its
        // parameters, then output, all before prepare.
        mr.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(96000)
            setAudioSamplingRate(44100)
            setOutputFile(file.absolutePath)
            try {
                prepare()
                start()
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start recording", e)
                // The half-built recorder is released and the exception rethrown; the field stays
                // null, so isRecording stays false.
                release()
                recorder = null
                throw e
            }
        }
        recorder = mr
        return file
    }

    /**
     * Stops when silence follows speech, or after [maxMs].
     */
    suspend fun recordUntilSilence(
        minMs: Long = 1200,
        maxMs: Long = 22000,
        silenceMs: Long = 1250,
        speechThreshold: Int = 1600,
        waitForSpeechMs: Long = 6000,
        onSpeechStarted: (() -> Unit)? = null,
        onSilenceDetected: (() -> Unit)? = null,
    ): File {
        val file = start()
        val startedAt = System.currentTimeMillis()
        var lastLoudAt = startedAt
        var heardSpeech = false
        var peakAmp = 0
        try {
            while (coroutineContext.isActive) {
                yield()
                delay(80)
                // Breaks if stop or cancel ran elsewhere while this coroutine was suspended.
                val mr = recorder ?: break
                val amp = try {
                    // maxAmplitude gives the peak since the previous read, so each 80 ms poll sees
                    // that interval's peak; a read error counts as silence.
                    mr.maxAmplitude
                } catch (_: Exception) {
                    0
                }
                if (amp > peakAmp) peakAmp = amp
                val now = System.currentTimeMillis()
                val elapsed = now - startedAt
                if (amp >= speechThreshold) {
                    if (!heardSpeech) {
                        heardSpeech = true
                        onSpeechStarted?.invoke()
                    }
                    lastLoudAt = now
                }
                // The maximum is checked before the silence rules, so the loop ends at maxMs
                // whatever the speech state.
                if (elapsed >= maxMs) {
                    Log.d(TAG, "recordUntilSilence: max ${maxMs}ms peak=$peakAmp")
                    if (heardSpeech) onSilenceDetected?.invoke()
                    break
                }
                // With the defaults, speech last heard at 3000 ms ends the loop at the first poll
                // at or after 4250 ms; with no speech it ends at 6000 ms without
                // onSilenceDetected.
                if (!heardSpeech) {
                    if (elapsed >= waitForSpeechMs) {
                        Log.d(TAG, "recordUntilSilence: no speech in ${waitForSpeechMs}ms")
                        break
                    }
                } else if (elapsed >= minMs && (now - lastLoudAt) >= silenceMs) {
                    Log.d(TAG, "recordUntilSilence: silence after speech peak=$peakAmp elapsed=$elapsed")
                    onSilenceDetected?.invoke()
                    break
                }
            }
        } catch (e: Exception) {
            // Cancellation from delay or yield is an Exception too, so it is caught here and the
            // recording is still stopped and returned.
            Log.w(TAG, "recordUntilSilence: ${e.message}")
        }
        // Falls back to the local file if the recorder was already stopped elsewhere.
        return stop() ?: file
    }

    fun stop(): File? {
        val mr = recorder ?: return null
        try {
            // stop throws RuntimeException when no valid data was recorded; the finally block
            // still releases and clears the field.
            mr.stop()
        } catch (e: RuntimeException) {
            Log.w(TAG, "stop() called without a valid recording", e)
        } finally {
            mr.release()
            recorder = null
        }
        // outputFile is never cleared, so the path is returned even when stop failed.
        return outputFile
    }

    fun cancel() {
        // Deletes a file only if a recording was active; otherwise does nothing.
        stop()?.delete()
    }

    companion object {
        private const val TAG = "VoiceRecorder"
    }
}
