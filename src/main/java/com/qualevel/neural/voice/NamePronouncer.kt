/*
 * Keeps a map from lowercase names to how they should be spoken, held in memory and mirrored in a
 * private SharedPreferences file, and rewrites text for speech with it. init loads stored entries,
 * drops unwanted ones and then layers the built-in entries on top, so it should run before
 * applyToSpeech. learnFromUtterance scans what the user said with several phrase patterns and
 * sends each match through remember. remember normalizes the key, forces a canonical form for a
 * few known names, and writes to both the cache and storage.
 */
package com.qualevel.neural.voice

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Learns spoken-name overrides when the user says how to pronounce them.
 * Applied before TTS so learned names are spoken the way the user taught them.
 */
object NamePronouncer {
    private const val PREFS = "atlas_name_pronounce"
    /**
     * Shared by every method; keys are lowercase names and values are the spoken replacements.
     */
    private val cache = ConcurrentHashMap<String, String>()

    /**
     * Function words the capture patterns could pick up; remember refuses them as keys, and init
     * and applyToSpeech skip them.
     */
    private val stopWords = setOf(
        "the", "a", "an", "it", "is", "my", "name", "surname", "going", "and", "to", "of",
        "for", "you", "me", "just", "that", "this", "not", "no"
    )

    /**
     * Applied after stored entries in init, so for the same key they override anything learned and
     * are rewritten to storage on each init.
     */
    private val builtins = mapOf(
        "marisol" to "Mah ree sol",
        "tobbie" to "Tobby",
        "tobby" to "Tobby",
        "oren" to "Oren",
        "dellow" to "Dellow",
        "dello" to "Dellow",
        "udello" to "Dellow",
        "udelway" to "Dellow",
        "dallow" to "Dellow",
        "dee-loh-ah" to "Dellow",
        "dee loh ah" to "Dellow",
        "atlas" to "Atlas",
    )

    fun init(context: Context) {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val editor = p.edit()
        // Drop stored entries that are stop words or letter-by-letter spellings.
        p.all.forEach { (k, v) ->
            if (v is String && v.isNotBlank()) {
                val key = k.lowercase()
                // The check uses the lowercased key, but removal uses the original key k so the
                // exact stored entry is deleted.
                if (key in stopWords || v.equals("Tb-B", ignoreCase = true) || v.equals("TBB", ignoreCase = true)) {
                    editor.remove(k)
                } else {
                    cache[key] = v
                }
            }
        }
        builtins.forEach { (k, v) ->
            cache[k] = v
            editor.putString(k, v)
        }
        // Removals and built-in writes go out as one asynchronous batch.
        editor.apply()
    }

    fun remember(context: Context, name: String, howToSay: String? = null) {
        val key = name.trim().lowercase()
        // Keys shorter than two characters are rejected, so a single letter such as "a" can never
        // become a replacement target.
        if (key.length < 2 || key in stopWords) return
        var value = (howToSay ?: name).trim()
        if (value.isBlank()) return
        // Letter-by-letter spellings are never stored as a pronunciation.
        if (value.equals("Tb-B", ignoreCase = true) || value.equals("TBB", ignoreCase = true)) return
        if (key == "tobbie" || key == "tobby") {
            value = "Tobby"
        } else if (key in setOf("dellow", "dello", "udello", "udelway", "dallow", "dee-loh-ah", "dee loh ah")) {
            value = "Dellow"
        } else if (howToSay.isNullOrBlank()) {
            value = cache[key] ?: guessSyllables(name)
        }
        cache[key] = value
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(key, value).apply()
    }

    fun applyToSpeech(text: String): String {
        var out = text
        // Longest keys go first, so a multi-word key such as "dee loh ah" is replaced whole before
        // a shorter key can change part of it.
        for ((name, pron) in cache.entries.sortedByDescending { it.key.length }) {
            if (name.length < 2 || name in stopWords) continue
            // Entries that would only swap a name for itself are skipped, except the two inline
            // keys whose value differs only in case; those still run so the casing is forced.
            if (pron.equals(name, ignoreCase = true) && name !in setOf("tobbie", "tobby")) continue
            // A trailing possessive is captured, so "DELLO's" becomes "Dellow's" with the suffix
            // kept.
            val regex = Regex("""(?i)\b${Regex.escape(name)}('s)?\b""")
            out = regex.replace(out) { m -> pron + (m.groupValues.getOrNull(1) ?: "") }
        }
        return out
    }

    fun learnFromUtterance(context: Context, utterance: String) {
        // Each pattern uses find, so only its first match is learned, but several patterns can
        // fire on one utterance. A name is a letter followed by 1–40 letters, hyphens or
        // apostrophes.
        Regex("""(?i)(?:my (?:wife'?s |husband'?s )?)?name is\s+([A-Za-z][A-Za-z\-']{1,40})""")
            .find(utterance)?.groupValues?.get(1)?.let { n ->
                if (n.equals("Tobbie", true) || n.equals("Tobby", true)) {
                    remember(context, n, "Tobby")
                } else {
                    remember(context, n)
                }
            }

        Regex("""(?i)(?:she'?s|he'?s|they'?re)\s+called\s+([A-Za-z][A-Za-z\-']{1,40})""")
            .find(utterance)?.groupValues?.get(1)?.let { remember(context, it) }

        Regex("""(?i)(?:call (?:her|him|them|me))\s+([A-Za-z][A-Za-z\-']{1,40})""")
            .find(utterance)?.groupValues?.get(1)?.let { n ->
                if (n.equals("Tobbie", true) || n.equals("Tobby", true)) {
                    remember(context, n, "Tobby")
                } else {
                    remember(context, n)
                }
            }

        // The pronunciation group allows spaces and is greedy, so it takes up to 60 trailing
        // characters of words, not just the spoken form.
        Regex("""(?i)([A-Za-z][A-Za-z\-']{1,40})\s+is\s+pronounced\s+([A-Za-z][A-Za-z\-'\s]{1,60})""")
            .find(utterance)?.let { m ->
                remember(context, m.groupValues[1], m.groupValues[2].trim())
            }

        Regex("""(?i)(?:say|pronounce)\s+([A-Za-z][A-Za-z\-']{1,40})\s+(?:like|as)\s+([A-Za-z][A-Za-z\-'\s]{1,60})""")
            .find(utterance)?.let { m ->
                remember(context, m.groupValues[1], m.groupValues[2].trim())
            }

        // No name is captured here. The spoken form is reduced to lowercase letters and matched
        // against known names, and an unrecognized form is ignored.
        Regex("""(?i)it'?s\s+pronounced\s+([A-Za-z][A-Za-z\-'\s]{1,60})""")
            .find(utterance)?.groupValues?.get(1)?.trim()?.let { said ->
                val key = said.lowercase().replace(Regex("[^a-z]"), "")
                when {
                    key == "tobby" || key == "tobbie" || key == "tobbi" ||
                        key.contains("tobb") -> {
                        remember(context, "Tobbie", "Tobby")
                        remember(context, "Tobby", "Tobby")
                    }
                    key == "dello" || key == "delloa" || key == "dweloh" || key == "dellow" ||
                        key == "udelway" || key == "dallow" || key.contains("dell") ||
                        key.contains("llow") -> remember(context, "Dellow", "Dellow")
                    key == "oren" -> remember(context, "Oren", "Oren")
                }
            }

        // The optional "pronounced" keeps that word from being captured as the surname.
        Regex("""(?i)surname\s+is\s+(?:pronounced\s+)?([A-Za-z][A-Za-z\-']{1,40})""")
            .find(utterance)?.groupValues?.get(1)?.let { sur ->
                val compact = sur.lowercase().replace(Regex("[^a-z]"), "")
                if (compact in setOf("dello", "udello", "dellow", "dallow", "udelway")) {
                    remember(context, "Dellow", "Dellow")
                } else {
                    remember(context, sur)
                }
            }
    }

    /**
     * Reached only from remember when no pronunciation was given and nothing is cached.
     */
    private fun guessSyllables(name: String): String {
        val n = name.trim()
        return when {
            n.equals("Marisol", true) -> "Mah ree sol"
            n.equals("Tobbie", true) || n.equals("Tobby", true) -> "Tobby"
            n.equals("Dellow", true) || n.equals("Dello", true) ||
                n.equals("Udello", true) || n.equals("Dallow", true) -> "Del-oh"
            else -> n
        }
    }
}
