// Stand-in for the phone's microphone when the app runs under Robolectric (tests and the start
// command): it is NOT a microphone. Robolectric's MediaRecorder writes nothing and hears nothing, so
// this shadow reports a short burst of loud input and then silence (so VoiceRecorder's silence
// detection ends the phrase), and leaves a few bytes in the output file on stop, so the recording
// has something to upload. What the Atlas stand-in transcribes is the text the run sets on it.
// Use it with @Config(shadows = [MicStandIn::class]).
package com.qualevel.neural.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicStandIn : ShadowMediaRecorder() {
    private var path: String? = null
    private var reads = 0

    @Implementation
    override fun setOutputFile(path: String) {
        this.path = path
        super.setOutputFile(path)
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = if (reads++ < 3) 8_000 else 0

    @Implementation
    override fun stop() {
        super.stop()
        path?.let { File(it).writeBytes(ByteArray(512) { i -> i.toByte() }) }
    }
}
