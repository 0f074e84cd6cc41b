/*
 * Plays one WAV clip at a time: playWav writes the bytes to a timestamped cache file, gives it to
 * a new MediaPlayer and suspends until playback completes, errors, fails to start, is cancelled or
 * is cut short by stop(). The player field and the ended callback link a suspended playWav to
 * stop().
 */
package com.qualevel.neural.voice

import android.media.MediaPlayer
import android.util.Log
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** Plays WAV bytes (written to a cache file) through MediaPlayer. */
class VoicePlayer {
    private var player: MediaPlayer? = null
    // Ends the playWav call waiting on the current player; release fires none of its listeners.
    private var ended: (() -> Unit)? = null

    suspend fun playWav(bytes: ByteArray, cacheDir: File) {
        withContext(Dispatchers.IO) {
            // Stopping first resumes any earlier playWav still waiting, so only the newest clip
            // plays.
            stop()
            if (bytes.isEmpty()) return@withContext
            val file = File(cacheDir, "atlas_tts_${System.currentTimeMillis()}.wav")
            file.writeBytes(bytes)
            suspendCancellableCoroutine { cont ->
                val mp = MediaPlayer().also { player = it }
                // Only stop() runs this, after it has released the player, so it just deletes the
                // file and resumes the caller.
                ended = {
                    file.delete()
                    if (cont.isActive) cont.resume(Unit)
                }
                mp.setDataSource(file.absolutePath)
                mp.setOnCompletionListener {
                    runCatching { it.release() }
                    // The identity check keeps a player set by a later call from being cleared.
                    if (player === mp) player = null
                    file.delete()
                    if (cont.isActive) cont.resume(Unit)
                }
                mp.setOnErrorListener { m, _, _ ->
                    runCatching { m.release() }
                    if (player === m) player = null
                    file.delete()
                    if (cont.isActive) cont.resume(Unit)
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                cont.invokeOnCancellation {
                    runCatching { mp.stop(); mp.release() }
                    player = null
                    file.delete()
                }
                try {
                    // prepare() blocks, hence Dispatchers.IO; a failure here resumes the caller
                    // instead of throwing.
                    mp.prepare()
                    mp.start()
                } catch (e: Exception) {
                    Log.w(TAG, "TTS play failed: ${e.message}")
                    runCatching { mp.release() }
                    player = null
                    file.delete()
                    if (cont.isActive) cont.resume(Unit)
                }
            }
        }
    }

    fun stop() {
        val mp = player ?: return
        // Clearing player before release makes a repeated stop() return at once.
        player = null
        runCatching {
            if (mp.isPlaying) mp.stop()
            mp.release()
        }
        ended?.invoke()
    }

    companion object {
        private const val TAG = "VoicePlayer"
    }
}
