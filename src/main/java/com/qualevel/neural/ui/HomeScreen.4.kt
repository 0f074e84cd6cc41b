package com.qualevel.neural.ui

import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.phone.PhoneCommander
import com.qualevel.neural.voice.IntroducePhase
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import kotlinx.coroutines.Job

private suspend fun askAssistant(
	api: AtlasApi,
	webViewRef: MutableState<WebView?>,
	statusLine: MutableState<String>,
	profileId: MutableState<String>,
	speakerSession: MutableState<String>,
	text: String,
): String {
	setBrainActivity(webViewRef, "thinking")
	setStatusLine(statusLine, "Atlas is thinking…")
	EyesController.beginAnswerEta("Atlas is thinking…", 28000L)
	api.clientLog("utterance", text, state = "thinking")
	return try {
		when (val result = api.neuralSay(
			text,
			channel = "voice",
			profileId = getProfileId(profileId),
			speakerSession = getSpeakerSession(speakerSession),
		)) {
			is ApiResult.Success -> {
				// A null body falls through to the fixed fallback. For example, reply "  " with
				// message " Hi " yields "Hi".
				val body = result.json
				// Prefer a non-blank "reply", otherwise fall back to "message".
				val reply = (body?.optString("reply")?.takeIf { it.isNotBlank() }
					?: body?.optString("message").orEmpty())
					.trim()
					.ifBlank { "I couldn't catch that." }
				api.clientLog("chat_reply", text, reply)
				EyesController.finishAnswerEta()
				reply
			}
			is ApiResult.Error -> {
				api.clientLog("error", text, error = result.message)
				EyesController.finishAnswerEta()
				"I had trouble reaching my brain. ${result.message}"
			}
		}
	} catch (e: Exception) {
		// Cancellation also lands here, since CancellationException is an Exception. The ETA is
		// cleared rather than finished, and the rethrow keeps the cancel propagating to the
		// caller.
		EyesController.clearAnswerEta()
		throw e
	}
}

fun stopSession(
	phoneCommander: PhoneCommander,
	voiceRecorder: VoiceRecorder,
	voicePlayer: VoicePlayer,
	sessionJob: MutableState<Job?>,
	sessionActive: MutableState<Boolean>,
	introPhase: MutableState<IntroducePhase>,
	introRelation: MutableState<String?>,
	introGuestName: MutableState<String?>,
	speakerSession: MutableState<String>,
	recognizedPersonId: MutableState<String>,
	introOwnerSession: MutableState<String>,
	webViewRef: MutableState<WebView?>,
	statusLine: MutableState<String>,
) {
	// Cancel before nulling the reference, or the running job's handle would be lost while it
	// keeps running.
	getSessionJob(sessionJob)?.cancel()
	setSessionJob(sessionJob, null)
	setSessionActive(sessionActive, false)
	setIntroPhase(introPhase, IntroducePhase.NONE)
	setIntroRelation(introRelation, null)
	setIntroGuestName(introGuestName, null)
	setSpeakerSession(speakerSession, "")
	setRecognizedPersonId(recognizedPersonId, "")
	setIntroOwnerSession(introOwnerSession, "")
	// Clear the speaker session bound to the phone commander.
	phoneCommander.bindSpeakerSession("")
	voiceRecorder.cancel()
	voicePlayer.stop()
	EyesController.clearAnswerEta()
	setBrainActivity(webViewRef, "idle")
	setStatusLine(statusLine, "Tap the brain to wake Atlas")
}
