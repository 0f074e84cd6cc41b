package com.qualevel.neural.voice

/** Wake-word matcher for "Hey Atlas", tolerant of the usual speech-to-text misfires of "Atlas". */
object HeyAtlasWake {

    private val wake = Regex(
        "(?i)\\b(?:hey|hi|hello|hallo|ok|okay)[,!.]?\\s+(?:atlas|atlus|atles|atlass|at last)\\b",
    )

    fun looksLikeWake(text: String): Boolean = wake.containsMatchIn(text)
}
