/*
 * Reads speech transcripts for "introduce" hand-offs using regular expressions. detect combines an
 * intro-cue check, the first relation word and the first usable name pattern into an
 * IntroducePlan, while parseRelationOnly and parseGuestName pull one item from later answers.
 * normalizeRelation folds synonyms into one label, and relationPhrase turns that label into a
 * phrase such as "your son". The shared relationWords set drops captured "names" that are really
 * relation or filler words.
 */
package com.qualevel.neural.voice

import java.util.Locale

/** Relation + guest name cues for "introduce" hand-offs. */
object IntroduceFlow {

    private val introCue = Regex(
        "(?i)\\b(introduc(?:e|ing)|meet my|want(?:s)? you to meet|hand(?:ing)? (?:the )?phone|new (?:person|voice|someone)|" +
            "this is my (?:son|daughter|wife|husband|child|kid|friend))\\b",
    )

    private val relationWord = Regex(
        "(?i)\\b(son|daughter|wife|husband|child|kid|kids|friend|brother|sister|mom|mum|mother|dad|father|partner|girlfriend|boyfriend|cousin|nephew|niece)\\b",
    )

    fun detect(transcript: String): IntroducePlan {
        val t = transcript.trim()
        // Blank input gives an all-default plan: no relation, no name and wantsIntroduce false.
        if (t.isBlank()) return IntroducePlan()
        val wants = introCue.containsMatchIn(t) ||
            Regex("(?i)\\b(?:can i|i want(?: to)?|let me)\\s+introduc").containsMatchIn(t)
        // Only the first relation word counts, so "my kids" becomes "son or daughter".
        val relation = relationWord.find(t)?.groupValues?.get(1)?.lowercase(Locale.ROOT)?.let { normalizeRelation(it) }
        // "my son's name is Oliver"
        val nameFromMine = Regex(
            "(?i)\\bmy\\s+(?:son|daughter|wife|husband|child|kid|friend|brother|sister)'?s?\\s+name\\s+is\\s+" +
                "([A-Za-z][A-Za-z\\-']{1,40})\\b",
        ).find(t)?.groupValues?.get(1)
        // "introducing my son Oliver" / "introducing you to Oliver"
        val nameFromIntro = Regex(
            "(?i)\\bintroduc(?:e|ing)\\s+(?:you\\s+)?(?:to\\s+)?(?:my\\s+)?(?:son|daughter|wife|husband|child|kid|friend)?\\s*([A-Za-z][A-Za-z\\-']{1,40})?\\b",
        ).find(t)?.groupValues?.getOrNull(1)?.takeIf { it.length >= 2 && it.lowercase(Locale.ROOT) !in relationWords }
        // "this is Oliver" / "meet my son Oliver"
        val nameFromThis = Regex(
            "(?i)\\b(?:this is|meet)\\s+(?:my\\s+(?:son|daughter|wife|husband|child|kid)\\s+)?([A-Za-z][A-Za-z\\-']{1,40})\\b",
        ).find(t)?.groupValues?.get(1)?.takeIf { it.lowercase(Locale.ROOT) !in relationWords }
        // Patterns are tried in a fixed order: "name is", then "introduc...", then "this is" or
        // "meet". For "meet my son Oliver", only the last pattern matches and yields "Oliver".
        val guest = listOfNotNull(nameFromMine, nameFromIntro, nameFromThis).firstOrNull { it.length >= 2 }
        return IntroducePlan(
            relation = relation,
            guestName = guest?.replaceFirstChar { it.uppercase() },
            wantsIntroduce = wants,
        )
    }

    /**
     * Uses the same extraction as detect but does not trim or check for blank input, and returns
     * null when no relation word appears.
     */
    fun parseRelationOnly(transcript: String): String? =
        relationWord.find(transcript)?.groupValues?.get(1)?.lowercase(Locale.ROOT)?.let { normalizeRelation(it) }

    /** Name after "this is" / "my name is" or short first utterance. */
    fun parseGuestName(transcript: String): String? {
        var t = transcript.replace(Regex("(?i)^(?:hi|hello|hallo|hey)[,!]?\\s*"), "")
        t = t.replace(Regex("(?i)^(?:my name is|i am|i'm|this is)\\s+"), "")
        t = t.replace(Regex("(?i)\\b(atlas|please|nice to meet you)\\b"), " ")
        // The remaining text is capped at 40 characters after greetings, lead-ins and filler words
        // are stripped.
        t = t.replace(Regex("\\s+"), " ").trim().take(40)
        if (t.length < 2) return null
        val first = t.split(Regex("\\s+")).firstOrNull { it.length >= 2 } ?: return null
        // A leading relation or filler word such as "my" gives null, and the next token is not
        // tried.
        if (first.lowercase(Locale.ROOT) in relationWords) return null
        return first.replaceFirstChar { it.uppercase() }
    }

    /**
     * The filler entries (my, the, a, you, to, atlas) stop pattern captures that land on them from
     * being used as names.
     */
    private val relationWords = setOf(
        "son", "daughter", "wife", "husband", "child", "kid", "kids", "friend", "brother", "sister",
        "mom", "mum", "mother", "dad", "father", "partner", "girlfriend", "boyfriend", "cousin",
        "nephew", "niece", "my", "the", "a", "you", "to", "atlas",
    )

    /**
     * Unlisted words are only lowercased, while "Mum" becomes "mom".
     */
    fun normalizeRelation(raw: String): String =
        when (raw.lowercase(Locale.ROOT)) {
            "mom", "mum", "mother" -> "mom"
            "dad", "father" -> "dad"
            "kid", "kids", "child" -> "son or daughter"
            else -> raw.lowercase(Locale.ROOT)
        }

    fun relationPhrase(relation: String?): String =
        when (relation?.lowercase(Locale.ROOT)) {
            // A null or empty relation gets a generic phrase. Unlisted relations become "your "
            // followed by the value as passed in.
            null, "" -> "someone you introduced"
            "son" -> "your son"
            "daughter" -> "your daughter"
            "wife" -> "your wife"
            "husband" -> "your husband"
            "son or daughter" -> "your child"
            else -> "your $relation"
        }
}
