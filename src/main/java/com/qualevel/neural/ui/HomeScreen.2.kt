package com.qualevel.neural.ui

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.voice.IntroducePhase
import com.qualevel.neural.voice.SpeechPrep
import com.qualevel.neural.voice.VoicePlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

// Accessors for the home screen's state holders, helpers that drive the brain and
// eyes in the WebView through JavaScript, and the routine that speaks a line aloud.

private fun getBaseUrl(baseUrlState: MutableState<String>): String = baseUrlState.value
private fun setBaseUrl(baseUrlState: MutableState<String>, value: String) { baseUrlState.value = value }

private fun getBrainLoaded(brainLoadedState: MutableState<Boolean>): Boolean = brainLoadedState.value
private fun setBrainLoaded(brainLoadedState: MutableState<Boolean>, value: Boolean) { brainLoadedState.value = value }

private fun getWebViewRef(webViewRefState: MutableState<WebView?>): WebView? = webViewRefState.value
private fun setWebViewRef(webViewRefState: MutableState<WebView?>, value: WebView?) { webViewRefState.value = value }

private fun getStatusLine(statusLineState: MutableState<String>): String = statusLineState.value
private fun setStatusLine(statusLineState: MutableState<String>, value: String) { statusLineState.value = value }

private fun getSessionActive(sessionActiveState: MutableState<Boolean>): Boolean = sessionActiveState.value
private fun setSessionActive(sessionActiveState: MutableState<Boolean>, value: Boolean) { sessionActiveState.value = value }

private fun getProfileId(profileIdState: MutableState<String>): String = profileIdState.value
private fun setProfileId(profileIdState: MutableState<String>, value: String) { profileIdState.value = value }

private fun getProfileName(profileNameState: MutableState<String>): String = profileNameState.value
private fun setProfileName(profileNameState: MutableState<String>, value: String) { profileNameState.value = value }

private fun getSessionJob(sessionJobState: MutableState<Job?>): Job? = sessionJobState.value
private fun setSessionJob(sessionJobState: MutableState<Job?>, value: Job?) { sessionJobState.value = value }

private fun getIntroPhase(introPhaseState: MutableState<IntroducePhase>): IntroducePhase = introPhaseState.value
private fun setIntroPhase(introPhaseState: MutableState<IntroducePhase>, value: IntroducePhase) { introPhaseState.value = value }

private fun getIntroRelation(introRelationState: MutableState<String>): String = introRelationState.value
private fun setIntroRelation(introRelationState: MutableState<String>, value: String) { introRelationState.value = value }

private fun getIntroGuestName(introGuestNameState: MutableState<String>): String = introGuestNameState.value
private fun setIntroGuestName(introGuestNameState: MutableState<String>, value: String) { introGuestNameState.value = value }

private fun getFlippieProfileId(flippieProfileIdState: MutableState<String>): String = flippieProfileIdState.value
private fun setFlippieProfileId(flippieProfileIdState: MutableState<String>, value: String) { flippieProfileIdState.value = value }

private fun getSpeakerSession(speakerSessionState: MutableState<String>): String = speakerSessionState.value
private fun setSpeakerSession(speakerSessionState: MutableState<String>, value: String) { speakerSessionState.value = value }

private fun getRecognizedPersonId(recognizedPersonIdState: MutableState<String>): String = recognizedPersonIdState.value
private fun setRecognizedPersonId(recognizedPersonIdState: MutableState<String>, value: String) { recognizedPersonIdState.value = value }

private fun getIntroOwnerSession(introOwnerSessionState: MutableState<String>): String = introOwnerSessionState.value
private fun setIntroOwnerSession(introOwnerSessionState: MutableState<String>, value: String) { introOwnerSessionState.value = value }

private fun getDockExpanded(dockExpandedState: MutableState<Boolean>): Boolean = dockExpandedState.value
private fun setDockExpanded(dockExpandedState: MutableState<Boolean>, value: Boolean) { dockExpandedState.value = value }

/**
 * These three are read-only State values, so this file can read them but has no setters.
 */
private fun getEyesOpen(eyesOpenState: State<Boolean>): Boolean = eyesOpenState.value
private fun getBgListening(bgListeningState: State<Boolean>): Boolean = bgListeningState.value
private fun getEyesStatus(eyesStatusState: State<String>): String = eyesStatusState.value

/**
 * The state value is placed inside a single-quoted JavaScript string as it is. It must not contain
 * a quote or backslash.
 */
private fun setBrainActivity(webViewRef: MutableState<WebView?>, state: String) {
    // Does nothing when no WebView is held. evaluateJavascript must run on the main thread, and
    // the null callback discards any result.
    getWebViewRef(webViewRef)?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.setActivity&&window.AtlasBrain.setActivity('$state')}catch(e){}",
        null
    )
}

/**
 * The existence checks and try/catch make this do nothing if AtlasBrain or the method is not yet
 * defined on the page.
 */
private fun pulseBrainWake(webViewRef: MutableState<WebView?>) {
    getWebViewRef(webViewRef)?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.wake&&window.AtlasBrain.wake()}catch(e){}",
        null
    )
}

private fun pauseBrain(webViewRef: MutableState<WebView?>) {
    getWebViewRef(webViewRef)?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.pause&&window.AtlasBrain.pause()}catch(e){}",
        null
    )
}

private fun resumeBrain(webViewRef: MutableState<WebView?>) {
    getWebViewRef(webViewRef)?.evaluateJavascript(
        "try{window.AtlasBrain&&window.AtlasBrain.resume&&window.AtlasBrain.resume()}catch(e){}",
        null
    )
}

/**
 * Calls the page function only if it exists, so calling before the page loads is harmless.
 */
private fun openWebEyes(webViewRef: MutableState<WebView?>) {
    getWebViewRef(webViewRef)?.evaluateJavascript(
        "try{typeof openAtlasCamera==='function'&&openAtlasCamera(false)}catch(e){}",
        null
    )
}

private fun closeWebEyes(webViewRef: MutableState<WebView?>) {
    getWebViewRef(webViewRef)?.evaluateJavascript(
        "try{typeof closeAtlasEyes==='function'&&closeAtlasEyes(false)}catch(e){}",
        null
    )
}

private suspend fun speak(
    api: AtlasApi,
    player: VoicePlayer,
    context: Context,
    webViewRef: MutableState<WebView?>,
    statusLine: MutableState<String>,
    profileId: MutableState<String>,
    sessionActive: MutableState<Boolean>,
    text: String,
) {
    // Set the brain to speaking before any audio work, so it shows the state even while the text
    // is being prepared and fetched.
    setBrainActivity(webViewRef, "speaking")
    // The status line, the eyes and text-to-speech all get the prepared text rather than the raw
    // input, so they agree with each other.
    val spoken = SpeechPrep.forTts(text)
    setStatusLine(statusLine, spoken)
    EyesController.setSpeaking(true)
    EyesController.rememberSpoken(spoken)
    try {
        // A failed request becomes null here and takes the fixed 900 ms delay branch instead of
        // throwing.
        val wav = api.voiceTts(spoken, getProfileId(profileId)).getOrNull()
        if (wav != null) {
            player.playWav(wav, context.cacheDir)
        } else {
            // No audio came back; hold the speaking state briefly anyway
            delay(900)
        }
    } finally {
        // The finally block always resets the speaking state, even if fetching fails, playback
        // throws, or the coroutine is cancelled during the delay or playback.
        EyesController.setSpeaking(false)
        // The spoken text is recorded both when speech starts and again once it ends.
        EyesController.rememberSpoken(spoken)
        // After speaking, the brain returns to listening only while a session is active. Otherwise
        // it goes idle.
        setBrainActivity(webViewRef, if (getSessionActive(sessionActive)) "listening" else "idle")
    }
}
