// Stand-in for the phone's microphone when the app runs under Robolectric (tests and the start
// command): it is NOT a microphone. Robolectric's MediaRecorder writes nothing and hears nothing, so
// this shadow hears silence, and a phrase only when a run has a person say one (hearPhrase, which the
// start command's `transcript` calls): a short burst of loud input in the recording then running, or
// else the next, and then silence (so VoiceRecorder's silence detection ends the phrase). On stop it
// leaves a few bytes in the output file, so the recording has something to upload. What the Atlas
// stand-in transcribes is the text the run sets on it.
// Use it with @Config(shadows = [MicStandIn::class]).
package com.qualevel.neural.stubs

import android.media.MediaRecorder
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicStandIn : ShadowMediaRecorder() {
    private var path: String? = null
    private var loudReads = 0

    @Implementation
    override fun setOutputFile(path: String) {
        this.path = path
        super.setOutputFile(path)
    }

    /**
     * The amplitude is always 0, except 8000 for three reads after hearPhrase, and stop writes 512
     * bytes that are not audio, while a real MediaRecorder reports the microphone's level and
     * writes encoded sound.
     */
    @Implementation
    protected fun getMaxAmplitude(): Int {
        if (loudReads == 0 && phrase.getAndSet(false)) loudReads = 3
        return if (loudReads > 0) 8_000.also { loudReads-- } else 0
    }

    @Implementation
    override fun stop() {
        super.stop()
        path?.let { File(it).writeBytes(ByteArray(512) { i -> i.toByte() }) }
    }

    companion object {
        private val phrase = AtomicBoolean()

        /** A person says a phrase: the recording running now hears it, or else the next one. */
        fun hearPhrase() = phrase.set(true)
    }
}
