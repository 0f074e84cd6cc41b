/*
 * Prepares text on both sides of speech: normalizeStt corrects a few misheard weather words in
 * recognized text. forTts removes repeats, list numbers, dashes and markdown symbols, then applies
 * NamePronouncer's learned names and caps the length. Name rewriting therefore depends on
 * NamePronouncer.init having filled its cache.
 */
package com.qualevel.neural.voice

import kotlin.text.RegexOption

/** Cleans text before TTS; light STT normalization for common misfires. */
object SpeechPrep {

    fun normalizeStt(raw: String): String {
        var t = raw.trim()
        if (t.isBlank()) return t
        t = t.replace(
            Regex("""\b(wheter|wether|whether)\b""", RegexOption.IGNORE_CASE),
            "weather",
        )
        t = t.replace(Regex("""\bforcast\b""", RegexOption.IGNORE_CASE), "forecast")
        t = t.replace(Regex("""\btemprature\b""", RegexOption.IGNORE_CASE), "temperature")
        return t
    }

    fun forTts(raw: String): String {
        var t = raw.trim()
        if (t.isBlank()) return t
        // Collapses immediately repeated words, so "the the cat" becomes "the cat".
        t = t.replace(
            Regex("""\b(\w+)(\s+\1\b)+""", RegexOption.IGNORE_CASE),
        ) { m -> m.groupValues[1] }
        t = t.replace(
            Regex("""(?i)^here's what stands out today\.\s*"""),
            "Here's what stands out today. ",
        )
        // List numbers like "1. " become sentence breaks so they are heard as pauses; decimals such
        // as "3.5" stay.
        t = t.replace(Regex("""(?i)\s*\d+\.(?!\d)\s*"""), ". ")
        t = t.replace(Regex("""\s*[—–]\s*"""), ". ")
        t = t.replace(Regex("""\s+-\s+"""), ". ")
        // Collapses a phrase repeated across a sentence break, so "Rain today. Rain today" becomes
        // "Rain today".
        t = t.replace(
            Regex(
                """\b([A-Za-z0-9][A-Za-z0-9 .&']{1,40})\.\s+\1\b""",
                RegexOption.IGNORE_CASE,
            ),
        ) { m -> m.groupValues[1] }
        t = t.replace(Regex("""[*_`#]+"""), " ")
        t = t.replace(Regex("""\s{2,}"""), " ").trim()
        // Runs after whitespace is collapsed so multi-word name keys see single spaces.
        t = NamePronouncer.applyToSpeech(t)
        // Text longer than 700 characters is cut and closed with a period, so a 900-character
        // reply ends at character 700 plus ".".
        if (t.length > 700) {
            t = t.take(700).trimEnd() + "."
        }
        return t
    }
}
