// The stand-in for the phone, not part of the app: it runs the app's MainActivity under Robolectric on
// this machine, with the app's own settings pointed at the stand-ins of this folder (StandIns), and lets
// a person drive it by typed lines on standard input. README "Start" gives the command; "help" lists
// what it understands.
package com.qualevel.neural.stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.qualevel.neural.AtlasApp
import com.qualevel.neural.MainActivity
import com.qualevel.neural.data.ServerConnection
import com.qualevel.neural.phone.AtlasAccessibilityService
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MicStandIn::class])
class DeviceStandIn {
    private val servers = AppOnStandIns(lockedAtStart = System.getProperty(LOCKED) == "true")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:org.junit.Rule
    val rules: RuleChain = RuleChain.outerRule(servers).around(compose)

    private var shots = 0
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var serviceStarts = 0

    @Test
    fun drive() {
        // The phone is online: its network reaches the internet, and Android has checked that it does.
        val connectivity = servers.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // What the phone's merged manifest would start: WorkManager, for "Back up now" and automatic backup.
        WorkManager.initialize(ApplicationProvider.getApplicationContext(), Configuration.Builder().build())
        // The person answers Android's permission prompts with Allow.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        )
        println("Atlas stand-in: ${servers.standIns.atlasBaseUrl}; this installation: ${servers.installationId()}")
        println("Type help for the commands.")
        settle()
        showTexts()
        while (true) {
            print("> ")
            System.out.flush()
            val line = readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "").trim()
            try {
                when (command) {
                    "" -> continue
                    "quit", "exit" -> break
                    "help" -> println(HELP)
                    "tap" -> tap(argument)
                    "type" -> type(argument.substringBefore('=').trim(), argument.substringAfter('=', "").trim())
                    "texts" -> showTexts()
                    "notifications" -> showNotifications()
                    "screenshot" -> screenshot(argument)
                    "wait" -> pass(Duration.ofMillis(((argument.toDoubleOrNull() ?: 1.0) * 1000).toLong()))
                    "lock" -> println("locked on the stand-in, revision ${servers.standIns.atlas.lockInstallation(servers.installationId())}")
                    "unlock" -> println("unlocked on the stand-in, revision ${servers.standIns.atlas.unlockInstallation(servers.installationId())}")
                    "transcript" -> servers.standIns.atlas.setNextTranscript(argument).also { MicStandIn.hearPhrase(); println("next transcript: $argument") }
                    "folder" -> pickFolder(argument)
                    "accessibility" -> enableAccessibility()
                    else -> println("unknown command: $command (help lists them)")
                }
                settle()
            } catch (error: Throwable) {
                println("error: ${error.message?.lineSequence()?.firstOrNull() ?: error}")
            }
        }
    }

    /** Taps the node that shows [text] (or has it as its description), preferring an exact match. */
    private fun tap(text: String) {
        node(hasText(text) or hasContentDescription(text), hasText(text, substring = true, ignoreCase = true) or
            hasContentDescription(text, substring = true, ignoreCase = true))
            ?.apply { runCatching { performScrollTo() } }?.performClick() ?: println("nothing on the screen shows \"$text\"")
    }

    /** Types [value] into the text field labelled [label], replacing what it held. */
    private fun type(label: String, value: String) {
        node(hasSetTextAction() and hasText(label), hasSetTextAction() and hasText(label, substring = true, ignoreCase = true))
            ?.performTextReplacement(value) ?: println("no text field labelled \"$label\"")
    }

    /** Finds the node: in a showing dialog first, then on the screen, then in a lazy list scrolled to it. */
    private fun node(exact: SemanticsMatcher, loose: SemanticsMatcher): SemanticsNodeInteraction? {
        val inDialog = hasAnyAncestor(isDialog())
        val matchers = listOf(exact and inDialog, loose and inDialog, exact, loose)
        first(matchers)?.let { return it }
        // A lazy list composes only the rows it shows.
        val lists = compose.onAllNodes(hasScrollToIndexAction())
        val scrolled = lists.fetchSemanticsNodes().indices.any { i ->
            listOf(exact, loose).any { runCatching { lists[i].performScrollToNode(it) }.isSuccess }
        }
        return if (scrolled) first(matchers) else null
    }

    private fun first(matchers: List<SemanticsMatcher>): SemanticsNodeInteraction? {
        for (matcher in matchers) {
            val found = compose.onAllNodes(matcher)
            val nodes = found.fetchSemanticsNodes()
            if (nodes.isEmpty()) continue
            val index = nodes.indexOfFirst { SemanticsActions.OnClick in it.config || SemanticsActions.SetText in it.config }
            return found[index.coerceAtLeast(0)]
        }
        return null
    }

    /** Lists what shows, leaving out what lies beside the screen (a closed drawer). */
    private fun showTexts() {
        val width = compose.activity.window.decorView.width
        val nodes = compose.onAllNodes(SemanticsMatcher("anything") { true }).fetchSemanticsNodes()
        nodes.filter { it.boundsInWindow.right > 0f && it.boundsInWindow.left < width }.mapNotNull(::describe).forEach { println("  $it") }
    }

    private fun describe(node: SemanticsNode): String? {
        val config = node.config
        val texts = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ") { it.text }
        val descriptions = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().joinToString(" ")
        val shown = listOf(texts, descriptions).filter { it.isNotBlank() }.joinToString(" ")
        return when {
            SemanticsActions.SetText in config -> "[$shown: ${config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()}]"
            shown.isBlank() -> null
            SemanticsActions.OnClick in config -> "($shown)"
            else -> shown
        }
    }

    private fun showNotifications() {
        val manager = servers.app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(manager).allNotifications
        if (posted.isEmpty()) println("  no notifications")
        posted.forEach {
            println("  ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    private fun screenshot(path: String) {
        val file = File(path.ifBlank { "target/screenshots/screen-${++shots}.png" })
        file.absoluteFile.parentFile.mkdirs()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }

    /** Lets [time] pass for the app: real time for its network calls, its main thread's clocks, and its services. */
    private fun pass(time: Duration) {
        var left = time.toMillis()
        while (left > 0) {
            val step = minOf(left, 100L)
            Thread.sleep(step)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            compose.mainClock.advanceTimeBy(step)
            runServices()
            left -= step
        }
        compose.waitForIdle()
    }

    /** Runs the services that the app started, and stops those that it stopped or that stopped themselves, as Android would. */
    private fun runServices() {
        val android = shadowOf(servers.app)
        generateSequence { android.nextStartedService }.forEach { intent ->
            val name = intent.component?.className ?: return@forEach
            // The start id counts the starts of every service together, while Android numbers each
            // service's starts on its own, so a service's first start here may get an id above 1.
            services.getOrPut(name) { Robolectric.buildService(servers.app.classLoader.loadClass(name).asSubclass(Service::class.java), intent).create() }
                .withIntent(intent).startCommand(0, ++serviceStarts)
        }
        generateSequence { android.nextStoppedService }.mapNotNull { it.component?.className }.forEach { services.remove(it)?.destroy() }
        // A service that called stopSelf is destroyed only at the next step of pass, about 100 ms
        // of time later, while Android destroys it as soon as the stop is handled.
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { services.remove(it)?.destroy() }
    }

    private fun settle() = pass(Duration.ofMillis(300))

    /** Answers the system folder picker that the app opened last, as a person picking [path] would. */
    private fun pickFolder(path: String) {
        val activity = shadowOf(compose.activity)
        if (activity.peekNextStartedActivityForResult()?.intent?.action != Intent.ACTION_OPEN_DOCUMENT_TREE) {
            return println("no folder picker is open")
        }
        val request = activity.nextStartedActivityForResult
        val picked = Intent().setData(FolderStandIn.serve(File(path).absoluteFile).treeUri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        activity.receiveResult(request.intent, Activity.RESULT_OK, picked)
        settle()
        println("picked $path")
    }

    /** Turns Atlas Accessibility on as the person would in Android's settings: Android records it, then connects the service. */
    private fun enableAccessibility() {
        val resolver = servers.app.contentResolver
        val service = ComponentName(servers.app, AtlasAccessibilityService::class.java).flattenToString()
        // This replaces the whole list of enabled accessibility services with this one, while
        // Android's settings add the service to those already on.
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, service)
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // Android binds an enabled accessibility service and calls onServiceConnected by itself,
        // while here nothing does until this builds the service and calls that method through
        // reflection.
        val connected = Robolectric.buildService(AtlasAccessibilityService::class.java).create().bind().get()
        ReflectionHelpers.callInstanceMethod<Any>(connected, "onServiceConnected")
        println("Atlas Accessibility is on")
    }

    companion object {
        private const val HELP = """  tap <text>             tap what shows that text (or has it as description)
  type <label> = <text>  type into the text field with that label
  texts                  list the texts on the screen; (x) can be tapped, [label: value] is a field
  notifications          list the notifications posted
  screenshot [file.png]  save the screen as PNG (default target/screenshots/screen-N.png)
  wait [seconds]         let time pass (default 1)
  lock | unlock          lock or unlock this installation on the Atlas stand-in, as its owner would
  transcript <text>      say a phrase to the microphone; it transcribes to this text
  folder <path>          answer the folder picker that the app opened with this machine's folder
  accessibility          turn Atlas Accessibility on in Android's settings
  quit"""

        private const val LOCKED = "atlas.device.locked"

        /**
         * Option --locked: this installation is locked on the Atlas stand-in before the app starts.
         * Option --releases DIR: the Atlas stand-in publishes the releases of DIR (README "Start").
         */
        @JvmStatic
        fun main(args: Array<String>) {
            if ("--locked" in args) System.setProperty(LOCKED, "true")
            args.indexOf("--releases").takeIf { it >= 0 }?.let { System.setProperty(AppOnStandIns.RELEASES, args[it + 1]) }
            StandIns.trust(StandIns.runCertificate())
            val result = JUnitCore().run(DeviceStandIn::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}

/**
 * Starts the stand-ins (with the releases folder that the system property [RELEASES] names, if any)
 * and points the app's settings at the Atlas one before the activity starts; [lockedAtStart] locks
 * this installation there first. The phone's speaker plays each clip for as long as it lasts.
 */
class AppOnStandIns(private val lockedAtStart: Boolean = false) : ExternalResource() {
    lateinit var standIns: StandIns
    val app: AtlasApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        standIns = StandIns.start(releasesDir = System.getProperty(RELEASES)?.let(::File))
        runBlocking { app.settingsStore.applyConnection(ServerConnection("127.0.0.1", standIns.atlasPort, true)) }
        if (lockedAtStart) standIns.atlas.lockInstallation(installationId())
        ShadowMediaPlayer.setMediaInfoProvider(::clip)
    }

    override fun after() = standIns.stop()

    fun installationId(): String = runBlocking { app.settingsStore.installationId() }

    /** A WAV file's length: its data size (header offset 40) over its bytes a second (offset 28). */
    private fun clip(source: DataSource): ShadowMediaPlayer.MediaInfo {
        val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        // The length comes from fixed offsets of a plain 44-byte WAV header, not from the file's
        // chunks as a real player reads them; for example a data size of 88200 bytes at 44100
        // bytes a second gives 2000 ms, and a file with other chunks before its data gives a
        // different number.
        val header = ByteBuffer.wrap(File(path).inputStream().use { it.readNBytes(44) }).order(ByteOrder.LITTLE_ENDIAN)
        return ShadowMediaPlayer.MediaInfo((header.getInt(40) * 1000L / header.getInt(28)).toInt(), 0)
    }

    companion object {
        const val RELEASES = "atlas.device.releases"
    }
}
