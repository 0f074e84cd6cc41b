package com.qualevel.neural.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.ChatJson
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.voice.VoicePlayer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// Sends an utterance to the brain, speaks the streamed answer and returns the final reply text.
private suspend fun askAndSpeak(
    api: AtlasApi,
    player: VoicePlayer,
    webViewRef: MutableState<WebView?>,
    statusLine: MutableState<String>,
    context: Context,
    profileId: MutableState<String>,
    speakerSession: MutableState<String?>,
    store: SettingsStore,
    sessionActive: MutableState<Boolean>,
    text: String,
): String {
    setBrainActivity(webViewRef, "thinking")
    statusLine.value = "Atlas is thinking…"
    EyesController.beginAnswerEta("Atlas is thinking…", 18000L)
    api.clientLog("utterance", text, null, null, "thinking")
    player.stop()
    return coroutineScope {
        val spokenDuringStream = StringBuilder()

        // Producer/consumer TTS pipeline: the stream callback enqueues, a single speaker
        // coroutine drains in order, so speech starts before the stream has finished.
        val speakChannel = Channel<String>(Channel.UNLIMITED)
        val speakerJob = launch {
            for (chunk in speakChannel) {
                // Chunks are joined with one space unless the text so far already ends in one, so
                // the accumulated text can stand in as the reply.
                if (spokenDuringStream.isNotEmpty() && !spokenDuringStream.endsWith(" ")) {
                    spokenDuringStream.append(' ')
                }
                spokenDuringStream.append(chunk)
                val ok = api.neuralSpeakSpeech(chunk)
                ok.onSuccess { player.play(it) }
                    .onFailure {
                        statusLine.value = "Speech error: ${it.message}"
                        setBrainActivity(webViewRef, "thinking")
                    }
            }
            setBrainActivity(webViewRef, "idle")
        }
        try {
            val result = api.neuralSayStream(
                text,
                source = "voice",
                profileId = profileId.value,
                speakerSession = speakerSession.value,
            ) { chunk ->
                speakChannel.send(chunk)
            }
            // Closing the channel ends the speaker loop once it has drained every queued chunk,
            // and the join waits for that, so all streamed speech finishes before the reply is
            // chosen.
            speakChannel.close()
            speakerJob.join()
            when (result) {
                is ApiResult.Success -> {
                    // A blank "reply" falls back to "message", then to the text spoken during the
                    // stream.
                    val answer = result.json?.optString("reply")?.takeIf { it.isNotBlank() }
                        ?: result.json?.optString("message")
                        ?: spokenDuringStream.toString()
                    val reply = answer.trim().ifBlank { "I couldn't catch that." }
                    result.json?.let { root ->
                        publishVoicePreview(root)
                        val parsed = ChatJson.response(root)
                        // A build is recorded only when a job id came back, with "android" as the
                        // default kind.
                        if (parsed.buildJobId.isNotBlank()) {
                            store.saveActiveBuild(
                                parsed.buildJobId,
                                parsed.buildKind.ifBlank { "android" },
                                profileId.value,
                            )
                        }
                    }
                    api.clientLog("chat_reply", text, reply)
                    EyesController.finishAnswerEta()
                    reply
                }
                is ApiResult.Error -> {
                    api.clientLog("error", text, null, result.message)
                    EyesController.finishAnswerEta()
                    val fallback = "I had trouble reaching my brain. " + result.message
                    speak(api, player, context, webViewRef, statusLine, profileId, sessionActive, fallback)
                    fallback
                }
            }
        } catch (e: Exception) {
            // coroutineScope waits for its children, so the speaker must be closed and cancelled
            // here or the rethrow would wait on it; queued speech is dropped.
            speakChannel.close()
            speakerJob.cancel()
            EyesController.clearAnswerEta()
            throw e
        } finally {
            // This runs on success, error and exception alike, returning the brain view to
            // listening or idle.
            EyesController.setSpeaking(false)
            setBrainActivity(webViewRef, if (sessionActive.value) "listening" else "idle")
        }
    }
}
