package com.qualevel.neural.voice

/** Tells talk aimed at Atlas from background conversation that the microphone picked up. */
object DirectedSpeech {

    private val request = Regex(
        "(?i)\\b(atlas|what|how|where|when|why|who|which|can you|could you|would you|will you|please|" +
            "tell me|give me|show me|find|search|open|play|set|remind|turn|call|send|help|i need|i want)\\b",
    )

    private val otherListener = Regex(
        "(?i)\\b(honey|babe|sweetie|darling|mom|dad|guys|he said|she said|they said|did you see|i told (?:him|her|them))\\b",
    )

    /**
     * True for speech with no question or request in it that either speaks to someone else or runs
     * on (18 words or more), such as "honey, the kids are home early today".
     */
    fun looksLikeBackgroundChat(transcript: String): Boolean {
        val t = transcript.trim()
        if (t.isBlank() || t.endsWith("?") || request.containsMatchIn(t)) return false
        val words = t.split(Regex("\\s+")).size
        return (words >= 4 && otherListener.containsMatchIn(t)) || words >= 18
    }
}
