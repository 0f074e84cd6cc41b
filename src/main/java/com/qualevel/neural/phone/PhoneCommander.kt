/*
 * Turns one utterance into a reply plus a list of action tags by trying fixed regex patterns in
 * order, and falls back to the Atlas API when none matches. The first match wins. Eye commands,
 * directions and the named apps are therefore checked before the catch-all "open/launch/go to"
 * rule, which would otherwise also take "open your eyes" or "open camera". Launches go through
 * start, which reports failure instead of throwing. The speaker session stored by
 * bindSpeakerSession is sent with every fallback request.
 */
package com.qualevel.neural.phone

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi

/**
 * Carries out phone commands said or typed to Atlas: eyes open and closed, app launches, Maps
 * directions and taps through [AtlasAccessibilityService]. Anything else goes to Atlas itself.
 */
class PhoneCommander(private val context: Context, private val api: AtlasApi) {

    /**
     * bindSpeakerSession writes this and handleUtterance reads it, possibly on different threads.
     * It stays empty until a session is bound.
     */
    @Volatile
    private var speakerSession = ""

    fun bindSpeakerSession(session: String) {
        speakerSession = session
    }

    fun openAccessibilitySettings() {
        start(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    /** [allowEyesChange] lets this command open or close the eyes; without it they stay as they are. */
    suspend fun handleUtterance(text: String, allowEyesChange: Boolean): PhonePlanResult {
        val t = text.trim()
        // Each pattern is matched case-insensitively from any word boundary in the text, so
        // "please close your eyes" still matches.
        fun match(pattern: String) = Regex("(?i)\\b$pattern").find(t)
        match("close (your )?eyes")?.let {
            if (!allowEyesChange) return PhonePlanResult("Use the eyes button on Speak to close my eyes.", emptyList())
            EyesController.setEyesOpen(false)
            EyesController.clearProjection()
            return PhonePlanResult("My eyes are closed.", listOf("eyes_close"), eyesChanged = true)
        }
        match("open (your )?eyes")?.let {
            if (!allowEyesChange) return PhonePlanResult("Use the eyes button on Speak to open my eyes.", emptyList())
            // Opening the eyes needs the accessibility service. Without it the settings screen
            // opens instead and the eyes stay as they were.
            if (!AtlasAccessibilityService.isEnabled()) {
                openAccessibilitySettings()
                return PhonePlanResult("Turn on Atlas Accessibility, then ask me again.", listOf("accessibility_settings"))
            }
            EyesController.setEyesOpen(true)
            // Watching the screen also takes Android's screen-capture consent, asked through the activity.
            val activity = context as? ComponentActivity
            // Consent is asked only from an activity context and only while no projection
            // permission is stored. The eyes are marked open either way.
            if (activity != null && EyesController.mediaProjectionPermissionData == null) {
                val consent = activity.activityResultRegistry.register("atlas_screen_capture", ActivityResultContracts.StartActivityForResult()) {
                    EyesController.storeProjectionPermission(it.resultCode, it.data)
                }
                EyesController.requestScreenCapture(consent, activity)
            }
            return PhonePlanResult("My eyes are open.", listOf("eyes_open"), eyesChanged = true)
        }
        // The place runs to the end of the text, minus trailing . ? or !, so "Navigate to the
        // station." gives "the station", which is URI-encoded into the navigation query.
        match("(navigate to|directions to) (.+)")?.let { m ->
            val place = m.groupValues[2].trim().trimEnd('.', '?', '!')
            start(Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(place))))
            return PhonePlanResult("Starting directions to $place.", listOf("navigate:$place"))
        }
        match("(open|launch) (whatsapp|chrome|settings|camera|maps)\\b")?.let { m ->
            val app = m.groupValues[2].lowercase()
            val intent = when (app) {
                "whatsapp" -> context.packageManager.getLaunchIntentForPackage("com.whatsapp")
                "chrome" -> context.packageManager.getLaunchIntentForPackage("com.android.chrome")
                "settings" -> Intent(Settings.ACTION_SETTINGS)
                "camera" -> Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                else -> Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0"))
            }
            // getLaunchIntentForPackage gives null for a package that isn't installed, and start
            // returns false when no activity takes the intent. Both cases give the
            // isn't-on-this-phone reply.
            return if (intent != null && start(intent)) {
                PhonePlanResult("Opening ${m.groupValues[2]}.", listOf("open:$app"))
            } else {
                PhonePlanResult("${m.groupValues[2]} isn't on this phone.", emptyList())
            }
        }
        // The lazy name stops before an optional " on my phone" and any trailing punctuation. For
        // example, "open Notes on my phone." looks for the launcher label "Notes", compared
        // ignoring case, and the first matching app wins.
        match("(open|launch|go to) (.+?)( on my phone)?[.?!]*$")?.let { m ->
            val name = m.groupValues[2].trim()
            val pm = context.packageManager
            val app = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
                .firstOrNull { it.loadLabel(pm).toString().equals(name, ignoreCase = true) }
            val intent = app?.let { pm.getLaunchIntentForPackage(it.activityInfo.packageName) }
            return if (intent != null && start(intent)) {
                PhonePlanResult("Opening $name.", listOf("open:${app.activityInfo.packageName}"))
            } else {
                PhonePlanResult("I couldn't find an app called $name.", emptyList())
            }
        }
        // Everything after "tap" or "click" and an optional "on" becomes the label the
        // accessibility service tries to click. When the service isn't running, nothing is tapped.
        match("(tap|click) (on )?(.+)")?.let { m ->
            val label = m.groupValues[3].trim().trimEnd('.', '?', '!')
            val service = AtlasAccessibilityService.instance
                ?: return PhonePlanResult("Turn on Atlas Accessibility so I can tap for you.", emptyList())
            return if (service.clickText(label)) {
                PhonePlanResult("Tapped $label.", listOf("tap:$label"))
            } else {
                PhonePlanResult("I can't see $label on the screen.", emptyList())
            }
        }
        // Only reached when no pattern matched. The trimmed text goes to the API, and a blank or
        // missing reply becomes "Okay.".
        val answer = api.neuralSay(t, channel = "voice", speakerSession = speakerSession)
        val reply = when (answer) {
            is ApiResult.Success -> answer.json?.optString("reply").orEmpty().ifBlank { "Okay." }
            is ApiResult.Error -> "I had trouble reaching my brain. ${answer.message}"
        }
        return PhonePlanResult(reply, emptyList())
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the launch work from a non-activity context. Any exception, such
     * as no activity for the intent, becomes false.
     */
    private fun start(intent: Intent): Boolean =
        runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
}
