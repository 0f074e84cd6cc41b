/*
 * Runs a tap-to-talk voice conversation whose state lives entirely in MutableState holders owned
 * by the caller, so the screen recomposes as the session changes, and stopSession receives the
 * same objects. Each pass of the loop records until silence, transcribes, adopts or clears the
 * speaker's identity, and then routes the transcript. The order is: an introduction in progress, a
 * request to introduce someone, goodbye, background chat, file mutation and search requests,
 * urgent phone commands, and finally askAndSpeak. The introduction is a small state machine in
 * introPhase: it moves from NONE through NEED_RELATION or NEED_NAME to WAIT_GUEST, enrolls the
 * guest's voice, and returns to NONE. A finally block returns the session, recorder, brain
 * animation and background listener to idle on every exit.
 */
package com.qualevel.neural.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.ContextCompat
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.phone.DeviceFileSearch
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.phone.PhoneCommander
import com.qualevel.neural.service.AtlasListenService
import com.qualevel.neural.voice.DirectedSpeech
import com.qualevel.neural.voice.IntroduceFlow
import com.qualevel.neural.voice.IntroducePhase
import com.qualevel.neural.voice.NamePronouncer
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Toggles the voice session: stops it when it is running, otherwise launches a coroutine that
 * greets the user and then records, transcribes and answers utterances until the session ends.
 */
internal fun startSession(
    context: Context,
    api: AtlasApi,
    scope: CoroutineScope,
    sessionActive: MutableState<Boolean>,
    commander: PhoneCommander,
    recorder: VoiceRecorder,
    player: VoicePlayer,
    sessionJob: MutableState<Job?>,
    introPhase: MutableState<IntroducePhase>,
    introRelation: MutableState<String?>,
    introGuestName: MutableState<String?>,
    speakerSession: MutableState<String>,
    recognizedPersonId: MutableState<String>,
    introOwnerSession: MutableState<String>,
    webView: MutableState<WebView?>,
    statusLine: MutableState<String>,
    settingsStore: SettingsStore,
    profileName: MutableState<String>,
    profileId: MutableState<String>,
    flippieProfileId: MutableState<String>,
    eyesOpen: State<Boolean>,
) {
    // Tapping while a session runs stops it.
    if (sessionActive.value) {
        // stopSession receives the recorder, the player, the job, and the introduction and
        // identity holders, so it reaches the running coroutine and its state through the same
        // objects the loop below uses.
        stopSession(
            commander, recorder, player, sessionJob, sessionActive,
            introPhase, introRelation, introGuestName, speakerSession,
            recognizedPersonId, introOwnerSession, webView, statusLine,
        )
        // Returning here keeps a stop tap from also starting a new session.
        return
    }
    // The permission is checked before any state changes, so a denied mic leaves the session
    // inactive.
    val hasMic = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    if (!hasMic) {
        // Only the status changes; the brain animation, the listener and the session state are
        // left untouched.
        statusLine.value = "Microphone permission needed"
        return
    }

    // The session is marked active before the job launches, so a second tap stops it instead of
    // starting another.
    sessionActive.value = true
    // The status is set synchronously, so it shows before the coroutine's first login call.
    statusLine.value = "Listening… speak now"
    // The brain animation is cosmetic, and a failure here must not prevent the session from
    // starting.
    try {
        // Both calls share one try block, so a failure in the pulse also skips setting the
        // listening state.
        pulseBrainWake(webView)
        setBrainActivity(webView, BrainActivity.LISTENING)
    } catch (e: Exception) {
        Log.w("VoiceScreen", "brain pulse failed", e)
    }

    // Read before the session starts so the finally block knows whether the background listener
    // was running and should be restarted.
    val resumeBgListen = EyesController.listening.value
    if (resumeBgListen) {
        // The listen service stays stopped for the whole session; this function restarts it only
        // from the finally block.
        AtlasListenService.stop(context)
    }
    // The session start is logged before the job launches, whether or not login succeeds later.
    api.clientLogFireAndForget("voice_session_start", "tap_to_talk", "listening")

    // The Job is published through sessionJob, which stopSession receives, so a later tap can
    // reach this coroutine.
    sessionJob.value = scope.launch {
        try {
            // Login is confirmed inside the coroutine at every session start, before anything is
            // spoken.
            val authResult = api.ensureLoggedIn()
            // A failed login ends the session before the greeting. The finally block still runs
            // after return@launch.
            if (authResult is ApiResult.Error) {
                statusLine.value = authResult.message
                sessionActive.value = false
                EyesController.clearAnswerEta()
                setBrainActivity(webView, BrainActivity.IDLE)
                return@launch
            }
            // The greeting uses profileName as it is at session start; a blank name leaves the
            // name out of the greeting.
            speak(
                api, player, context, webView, statusLine,
                profileId, sessionActive,
                if (profileName.value.isNotBlank()) "Hallo ${profileName.value}, how can I help?"
                else "Hallo, how can I help?",
            )

            // isActive ends the loop on cancellation, and sessionActive ends it when the state is
            // switched off. Both are checked again before each recording.
            while (isActive && sessionActive.value) {
                setBrainActivity(webView, BrainActivity.LISTENING)
                statusLine.value = "Listening… tap brain to stop"
                val recorded = try {
                    // A mic failure ends the whole session instead of retrying.
                    recorder.recordUntilSilence(1400L, 24000L, 850L, 1500, 7000L)
                } catch (e: Exception) {
                    statusLine.value = "Mic error: ${e.message}"
                    api.clientLog(
                        event = "voice_mic_error",
                        message = e.message ?: "mic",
                        level = "error",
                        stack = e.javaClass.simpleName,
                    )
                    // break leaves the loop for the finally block, which ends the session with the
                    // mic error still shown.
                    break
                }
                // The session may have been stopped while recording; that audio is dropped unsent.
                if (!sessionActive.value) break
                // beginAnswerEta starts with the same text as the status line, while the brain
                // shows THINKING.
                setBrainActivity(webView, BrainActivity.THINKING)
                statusLine.value = "Understanding…"
                EyesController.beginAnswerEta("Understanding…", 8000L)
                // Transcription runs on the IO dispatcher.
                val transcribeResult = withContext(Dispatchers.IO) { transcribeRecording(api, recorded) }
                // Each error costs a 400 ms pause and a new recording. The session keeps running,
                // and the number of retries has no limit.
                if (transcribeResult is ApiResult.Error) {
                    statusLine.value = "Didn't catch that — say it again"
                    delay(400)
                    continue
                }
                // Results that are neither Error nor Success are skipped with no status change.
                if (transcribeResult !is ApiResult.Success) continue
                // A missing JSON body or text field yields an empty transcript, which the blank
                // check below handles.
                val transcript = transcribeResult.json?.optString("text", "")?.trim().orEmpty()
                val identity = transcribeResult.json?.optJSONObject("identity")
                // Comparing with true makes a missing identity object count as no match.
                val identityMatched = identity?.optBoolean("matched", false) == true
                val idProfile = identity?.optJSONObject("profile")
                val idPerson = identity?.optJSONObject("person")
                // Each field falls back to an empty string and is trimmed, so absent and
                // whitespace-only values look the same.
                val idId = idProfile?.optString("id", "")?.trim().orEmpty()
                val idName = idProfile?.optString("name", "")?.trim().orEmpty()
                val idSession = identity?.optString("speaker_session", "")?.trim().orEmpty()
                // Identity is adopted only when the server reports a match with a non-blank
                // profile id. Any other utterance clears the speaker session, while profileId and
                // profileName keep their last values.
                if (identityMatched && idId.isNotBlank()) {
                    profileId.value = idId
                    // A blank server name keeps the previous profile name.
                    profileName.value = idName.ifBlank { profileName.value }
                    // The server's speaker_session is stored even when it is blank, and the same
                    // value is then given to both the commander and the API.
                    speakerSession.value = idSession
                    // recognizedPersonId comes from identity.person and becomes empty when that
                    // object or its id is absent.
                    recognizedPersonId.value = idPerson?.optString("id", "")?.trim().orEmpty()
                    commander.bindSpeakerSession(speakerSession.value)
                    api.bindSpeakerSession(speakerSession.value)
                    // The "flipp" prefix check ignores case, so "Flippie" also records this id as
                    // the flippie profile.
                    if (profileName.value.lowercase().startsWith("flipp")) {
                        flippieProfileId.value = idId
                    }
                    // The profile is saved on every matched utterance, not only when it changes.
                    settingsStore.saveVoiceProfile(profileId.value, profileName.value)
                } else {
                    // Unmatched speech also unbinds the commander and the API, so both stay in
                    // step with speakerSession.
                    speakerSession.value = ""
                    recognizedPersonId.value = ""
                    commander.bindSpeakerSession("")
                    api.bindSpeakerSession("")
                }
                // Identity is updated before this check, so even a blank transcript can rebind or
                // clear the speaker session.
                if (transcript.isBlank()) {
                    // The loop pauses 200 ms and then records again.
                    statusLine.value = "Listening… (say something)"
                    delay(200)
                    continue
                }
                // Name learning sees every non-blank transcript, including introduction answers
                // and goodbyes, because it runs before any routing.
                NamePronouncer.learnFromUtterance(context, transcript)

                // While an introduction is in progress, each utterance answers the current
                // question and never reaches the command handling below.
                when (introPhase.value) {
                    IntroducePhase.NEED_RELATION -> {
                        // An answer that cannot be parsed leaves the phase at NEED_RELATION, so
                        // the question repeats until a relation is recognised.
                        val rel = IntroduceFlow.parseRelationOnly(transcript)
                        if (rel == null) {
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "How does this person relate to you?")
                            continue
                        }
                        introRelation.value = rel
                        val guestName = introGuestName.value
                        // A name that came with the original request skips NEED_NAME.
                        introPhase.value = if (!guestName.isNullOrBlank()) IntroducePhase.WAIT_GUEST else IntroducePhase.NEED_NAME
                        // The follow-up prompt checks the phase just assigned, so a name from the
                        // original request leads straight to the hand-over prompt.
                        if (introPhase.value == IntroducePhase.NEED_NAME) {
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "What is their name?")
                        } else {
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "Great. Please hand them the phone and ask them to say hello.")
                        }
                        continue
                    }
                    IntroducePhase.NEED_NAME -> {
                        val guestName = IntroduceFlow.parseGuestName(transcript)
                        // A name that cannot be parsed keeps the phase at NEED_NAME and the
                        // question is asked again.
                        if (guestName == null) {
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "I didn't catch the name. What should I call them?")
                            continue
                        }
                        introGuestName.value = guestName
                        introPhase.value = IntroducePhase.WAIT_GUEST
                        speak(api, player, context, webView, statusLine, profileId, sessionActive, "Thanks. Please hand $guestName the phone and ask them to say hello.")
                        continue
                    }
                    IntroducePhase.WAIT_GUEST -> {
                        val guestName = introGuestName.value
                        // Without a stored name, the speaker is asked for their own name and the
                        // flow moves back to NEED_NAME.
                        if (guestName.isNullOrBlank()) {
                            introPhase.value = IntroducePhase.NEED_NAME
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "What should I call you?")
                            continue
                        }
                        // Any non-blank transcript in WAIT_GUEST counts as the guest's hello; its
                        // words are not examined.
                        statusLine.value = "Learning $guestName's voice…"
                        // The guest is enrolled from the same recording that was just transcribed,
                        // which is their hello.
                        val enrolled = api.voiceEnroll(guestName, recorded, introRelation.value.orEmpty(), flippieProfileId.value, introOwnerSession.value)
                        var savedName: String = guestName
                        if (enrolled is ApiResult.Success) {
                            val profile = enrolled.json?.optJSONObject("profile")
                            // A profile without an id gives an empty guestId, which leaves the
                            // active profile on the previous speaker.
                            val guestId = profile?.optString("id", "").orEmpty()
                            // A missing or blank server name keeps the spoken one; for example, a
                            // name of "" keeps guestName.
                            savedName = profile?.optString("name", savedName)?.ifBlank { savedName } ?: savedName
                            // The active profile switches to the guest only when the server
                            // returned an id.
                            if (guestId.isNotBlank()) {
                                profileId.value = guestId
                                profileName.value = savedName
                                settingsStore.saveVoiceProfile(guestId, savedName)
                            }
                            // The reply states the relation collected earlier, through
                            // relationPhrase.
                            speak(
                                api, player, context, webView, statusLine, profileId, sessionActive,
                                "Nice to meet you, $savedName. I know you are ${IntroduceFlow.relationPhrase(introRelation.value)}.",
                            )
                        } else if (enrolled is ApiResult.Error) {
                            // A result that is neither Success nor Error gets no reply, but the
                            // introduction still resets below.
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "I couldn't save that voice yet. We can try again later.")
                        }
                        // The introduction is over, whatever the enrollment result was.
                        introPhase.value = IntroducePhase.NONE
                        introRelation.value = null
                        introGuestName.value = null
                        // introOwnerSession is cleared too, so the next introduction captures a
                        // fresh owner session.
                        introOwnerSession.value = ""
                        continue
                    }
                    else -> {
                        // Detection runs only outside an introduction. The branches above always
                        // continue, so they never reach it.
                        val plan = IntroduceFlow.detect(transcript)
                        if (plan.wantsIntroduce) {
                            // Login is checked again because enrollment needs a signed-in account.
                            val loginResult = api.ensureLoggedIn()
                            if (loginResult is ApiResult.Error) {
                                speak(api, player, context, webView, statusLine, profileId, sessionActive, "Sign in to Atlas first — then you can introduce someone so I learn their voice.")
                                continue
                            }
                            // The owner's speaker session is captured now, because once the guest
                            // speaks and is not matched, speakerSession is cleared; enrollment
                            // later sends this captured value instead.
                            introOwnerSession.value = speakerSession.value
                            // The flippie id is refreshed here as well, from the current profile,
                            // and is later passed to voiceEnroll together with the guest.
                            if (profileName.value.lowercase().startsWith("flipp") && profileId.value.isNotBlank()) {
                                flippieProfileId.value = profileId.value
                            }
                            // The relation and name from the request are stored even when they are
                            // null, which replaces values left over from a previous introduction.
                            introRelation.value = plan.relation
                            introGuestName.value = plan.guestName
                            introPhase.value = when {
                                // The relation is asked for before the name. For example, a
                                // plan with relation "sister" and no name goes to NEED_NAME.
                                plan.relation.isNullOrBlank() -> IntroducePhase.NEED_RELATION
                                // For example, a plan with both a relation and a name goes
                                // straight to WAIT_GUEST. One with a name but no relation goes to
                                // NEED_RELATION, and the later step to WAIT_GUEST reuses the
                                // stored name.
                                plan.guestName.isNullOrBlank() -> IntroducePhase.NEED_NAME
                                else -> IntroducePhase.WAIT_GUEST
                            }
                            // The spoken prompt follows the phase just chosen.
                            when (introPhase.value) {
                                IntroducePhase.NEED_RELATION -> speak(api, player, context, webView, statusLine, profileId, sessionActive, "Of course. How does this person relate to you?")
                                IntroducePhase.NEED_NAME -> speak(api, player, context, webView, statusLine, profileId, sessionActive, "Of course. What is their name?")
                                IntroducePhase.WAIT_GUEST -> speak(
                                    api, player, context, webView, statusLine, profileId, sessionActive,
                                    "I'd love to meet ${introGuestName.value}. Please hand them the phone and ask them to say hello.",
                                )
                                else -> Unit
                            }
                            continue
                        }

                        // For example, after lowercasing, "Stop" matches exactly, but "please
                        // stop" does not, because only goodbye is matched as a substring.
                        val lowerT = transcript.lowercase()
                        // "goodbye" ends the session anywhere in the sentence; "stop" and "end"
                        // end it only when they are the whole transcript.
                        if (lowerT.contains("goodbye") || lowerT == "stop" || lowerT == "end") {
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, "Okay, I'm here when you need me.")
                            // break leads to the finally block, which ends the session after the
                            // reply has been spoken.
                            break
                        }

                        // Background chat is stored with rememberOverhear and gets no spoken
                        // reply.
                        if (introPhase.value == IntroducePhase.NONE && DirectedSpeech.looksLikeBackgroundChat(transcript)) {
                            statusLine.value = "Listening… (remembering quietly)"
                            try {
                                api.rememberOverhear(transcript)
                            } catch (e: Exception) {
                                // Remembering overheard speech is best-effort.
                            }
                            delay(150)
                            continue
                        }

                        // Matches are case-insensitive. Entries with a trailing space, such as
                        // "tap ", need a following word. Open eyes make every utterance urgent.
                        val urgent =
                            Regex("""(?i)\b(open your eyes|close your eyes|open eyes|close eyes|open maps|navigate to|directions to|open (whatsapp|chrome|settings|camera|maps)|launch |go to |on my phone|tap |click )""")
                                .containsMatchIn(transcript) || eyesOpen.value

                        // Mutation is checked before search, so a request that matches both is
                        // refused.
                        if (DeviceFileSearch.isMutationRequest(transcript)) {
                            // The refusal is spoken, and this branch changes nothing on the
                            // device.
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, DeviceFileSearch.mutationBlockedReply())
                            continue
                        }
                        if (DeviceFileSearch.isSearchRequest(transcript)) {
                            // The body of the search result is spoken as it is; there is no
                            // fallback to askAndSpeak.
                            val search = DeviceFileSearch.search(context, transcript)
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, search.body)
                            continue
                        }
                        // Urgent utterances go straight to the commander and skip askAndSpeak.
                        // File requests are handled above, so they win even when the eyes are
                        // open.
                        if (urgent) {
                            // The commander's reply text is spoken through the same speak path as
                            // every other answer.
                            speak(api, player, context, webView, statusLine, profileId, sessionActive, commander.handleUtterance(transcript, true).reply)
                        } else {
                            // Everything else goes to askAndSpeak, which also receives
                            // speakerSession and settingsStore.
                            askAndSpeak(
                                api, player, webView, statusLine, context, profileId,
                                speakerSession, settingsStore, sessionActive, transcript,
                            )
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // A cancelled session ends quietly; the cleanup below still runs.
        } catch (e: Exception) {
            // CancellationException is itself an Exception, so its catch must stay above this one;
            // otherwise a stop tap would be reported as a voice error.
            Log.w("VoiceScreen", "Voice session error", e)
            statusLine.value = "Voice error: ${e.message}"
            // runCatching keeps a logging failure from escaping the handler. The stack trace is
            // cut to 2000 characters.
            runCatching {
                api.clientLog(
                    event = "voice_session_error",
                    message = e.message ?: "error",
                    level = "error",
                    stack = e.stackTraceToString().take(2000),
                )
            }
        } finally {
            // This runs after a normal exit, a break, cancellation or an error, so the session
            // always ends inactive with the recorder cancelled.
            sessionActive.value = false
            // Cancelling the recorder ends any recording that a stop or an error interrupted.
            recorder.cancel()
            // The brain returns to IDLE on every exit path, as it does in the login-failure
            // branch.
            setBrainActivity(webView, BrainActivity.IDLE)
            // Only transient statuses are replaced; error texts such as "Mic error" or "Voice
            // error" stay visible after the session ends.
            if (statusLine.value.startsWith("Listening") || statusLine.value.startsWith("Atlas is")) {
                statusLine.value = "Tap the brain to wake Atlas"
            }
            // The listener restarts only if it was running when the session began and the
            // heyAtlasListenFlow setting is still on at the end. The read is NonCancellable, so
            // it also runs when a tap cancelled the session.
            if (resumeBgListen) {
                val canListen = withContext(NonCancellable) { settingsStore.heyAtlasListenFlow.first() }
                if (canListen) {
                    AtlasListenService.start(context)
                }
            }
        }
    }
}
