/*
 * Runs a foreground microphone loop that records one phrase at a time, transcribes it, decides
 * whether it was meant for Atlas and speaks the reply. onStartCommand posts the ongoing
 * notification and starts the single listen coroutine. onDestroy cancels that coroutine and
 * releases the recorder and player. EyesController holds the shared state: the listening flag, the
 * speaking flag and cooldown that mark Atlas's own voice, the text it last spoke, and whether a
 * conversation is going. Each recorded file is deleted before the loop moves on.
 */
package com.qualevel.neural.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.qualevel.neural.AtlasApp
import com.qualevel.neural.R
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.InstallationLockGuard
import com.qualevel.neural.phone.EyesController
import com.qualevel.neural.voice.HeyAtlasWake
import com.qualevel.neural.voice.SpeechPrep
import com.qualevel.neural.voice.VoicePlayer
import com.qualevel.neural.voice.VoiceRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * "Hey Atlas": a foreground microphone service that records phrase by phrase, answers the ones
 * addressed to Atlas (the wake word, or a follow-up while a conversation is going) and ignores the
 * rest, including its own voice.
 */
class AtlasListenService : Service() {

    /**
     * The scope runs on the main dispatcher under a SupervisorJob. Cancelling it in onDestroy also
     * makes the listen loop's isActive check false.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null
    private val recorder by lazy { VoiceRecorder(this) }
    private val player = VoicePlayer()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channel = NotificationChannel(CHANNEL, "Hey Atlas", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Atlas is listening")
            .setContentText("Say \"Hey Atlas\"")
            .setOngoing(true)
            .build()
        // startForeground comes before the lock check because a service launched with
        // startForegroundService has to enter the foreground promptly, even when it is about to
        // stop itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        if (InstallationLockGuard.deniesCapabilities) {
            stopSelf()
            return START_NOT_STICKY
        }
        EyesController.setListening(true)
        // The null check keeps repeated start commands from launching a second listen loop.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (loop == null) loop = scope.launch { listen() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        loop?.cancel()
        scope.cancel()
        recorder.cancel()
        player.stop()
        EyesController.setListening(false)
        super.onDestroy()
    }

    private suspend fun listen() {
        val app = application as AtlasApp
        val api = app.atlasApi
        while (scope.isActive) {
            val file = try {
                recorder.recordUntilSilence()
            } catch (e: Exception) {
                // No microphone (permission gone, or taken by another app): stop listening.
                stopSelf()
                return
            }
            // Whatever the microphone caught while Atlas was talking is its own voice.
            if (EyesController.isSpeaking || EyesController.inSpeakCooldown()) {
                file.delete()
                continue
            }
            val heard = api.voiceTranscribe(file)
            // The file is deleted whatever the transcription returned. A failed transcription
            // gives blank text, and that phrase is skipped.
            file.delete()
            val text = (heard as? ApiResult.Success)?.json?.optString("text").orEmpty().trim()
            if (text.isBlank() || EyesController.isEchoOfSelf(text)) continue
            // A phrase is answered only if it has the wake word, is addressed to Atlas, or looks
            // like a follow-up while inConversation is true. Anything else is dropped without a
            // reply.
            val addressed = HeyAtlasWake.looksLikeWake(text) || EyesController.isAddressedToAtlas(text) ||
                (EyesController.inConversation() && EyesController.looksLikeFollowUpIntent(text))
            if (!addressed) continue
            EyesController.markAddressed()
            val ask = EyesController.stripWake(text)
            // The profile is read again for each phrase, so a change in settings applies from the
            // next answer.
            val profileId = app.settingsStore.profileIdFlow.first()
            // A bare wake word leaves ask blank, which gets a prompt back without any API call.
            val reply = if (ask.isBlank()) {
                "I'm here — what do you need?"
            } else {
                when (val answer = api.neuralSay(ask, channel = "voice", profileId = profileId)) {
                    is ApiResult.Success -> answer.json?.optString("reply").orEmpty().ifBlank { "Okay." }
                    is ApiResult.Error -> "I couldn't reach my brain. ${answer.message}"
                }
            }
            val spoken = SpeechPrep.forTts(reply)
            // The speaking flag is set before synthesis and playback, so phrases recorded
            // meanwhile are discarded by the own-voice check above. The finally block clears it
            // even when TTS fails or the loop is cancelled.
            EyesController.setSpeaking(true)
            EyesController.rememberSpoken(spoken)
            try {
                // A failed TTS call gives null, and nothing is played.
                api.voiceTts(spoken, profileId).getOrNull()?.let { player.playWav(it, cacheDir) }
            } finally {
                EyesController.setSpeaking(false)
            }
        }
    }

    companion object {
        private const val CHANNEL = "atlas_listen"
        private const val NOTIFICATION_ID = 4108

        /**
         * Uses startForegroundService, which is why onStartCommand always calls startForeground.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AtlasListenService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, AtlasListenService::class.java))
        }
    }
}
