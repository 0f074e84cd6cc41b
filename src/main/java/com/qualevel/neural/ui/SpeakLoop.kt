/*
 * Consumes sentences until the channel closes, cleaning each for speech, showing it as status,
 * adding it to the shared spoken transcript and playing its synthesized audio; the first usable
 * sentence switches the UI into speaking mode.
 */
package com.qualevel.neural.ui

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.voice.SpeechPrep
import com.qualevel.neural.voice.VoicePlayer

import kotlinx.coroutines.channels.Channel

suspend fun speakLoop(
    sentences: Channel<String>,
    spoken: StringBuilder,
    api: AtlasApi,
    player: VoicePlayer,
    ctx: Context,
    web: MutableState<WebView?>,
    status: MutableState<String>,
    profile: MutableState<String>,
) {
    var first = true
    for (s in sentences) {
        val clean = SpeechPrep.forTts(s)
        if (clean.isBlank()) continue
        // The first non-blank sentence ends the answer ETA and switches to speaking mode.
        if (first) {
            EyesController.finishAnswerEta()
            setBrainActivity(web, BrainActivity.SPEAKING)
            EyesController.setSpeaking(true)
            first = false
        }
        status.value = clean
        EyesController.rememberSpoken(clean)
        // A space goes only between sentences, so the transcript never starts with one.
        if (spoken.isNotEmpty()) spoken.append(' ')
        spoken.append(clean)
        // If synthesis fails, getOrNull yields null and playback is skipped, but the text is still
        // shown and recorded.
        api.voiceTts(clean, profile.value).getOrNull()?.let { player.playWav(it, ctx.cacheDir) }
    }
}
