/*
 * Sorts spoken or typed requests about files and answers the search ones from the phone's
 * MediaStore index. Two case-insensitive regexes each need a verb followed later by a file word:
 * one flags requests to change files, the other flags requests to find them. A text can match
 * both, as "find and delete my photos" does. search removes request words with the filler regex,
 * turns what is left into name terms and asks the content resolver for matching display names,
 * newest first. The object keeps no state between calls.
 */
package com.qualevel.neural.phone

import android.content.Context
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Answers "find my … file" requests from the phone's own media index; never changes a file. */
object DeviceFileSearch {

    class Result(val body: String)

    private val fileWord =
        "files?|photos?|pictures?|images?|videos?|documents?|docs?|pdfs?|downloads?|screenshots?|recordings?|songs?|music"

    private val mutation = Regex("(?i)\\b(delete|remove|erase|wipe|trash|move|rename)\\b.*\\b($fileWord)\\b")

    private val searchCue = Regex(
        "(?i)\\b(find|search|look for|look up|locate|where is|where are|where's|show me)\\b.*\\b($fileWord)\\b",
    )

    private val filler = Regex(
        "(?i)\\b(find|search|for|look|up|locate|where|is|are|where's|show|me|my|the|a|an|all|any|some|on|in|of|" +
            "this|phone|please|atlas|hey|can|you|called|named|with|from|$fileWord)\\b",
    )

    fun isMutationRequest(text: String): Boolean = mutation.containsMatchIn(text)

    fun mutationBlockedReply(): String =
        "I can find files on this phone, but I don't delete, move or rename them. Please do that in your Files app."

    fun isSearchRequest(text: String): Boolean = searchCue.containsMatchIn(text)

    /** Newest five files whose names hold every word left over after the request words are removed. */
    suspend fun search(context: Context, text: String): Result = withContext(Dispatchers.IO) {
        // Example: "find report.pdf" loses "find" and "pdf" to the filler and leaves "report." as
        // its one term, because the split keeps letters, digits, _, . and -. Pieces shorter than
        // two characters are dropped.
        val terms = text.replace(filler, " ").split(Regex("[^\\p{L}\\p{N}_.-]+")).filter { it.length >= 2 }
        if (terms.isEmpty()) return@withContext Result("Which file should I look for? Tell me part of its name.")
        val query = terms.joinToString(" ")
        val names = try {
            // Each term becomes its own LIKE clause and the clauses are joined by AND, so a name
            // must contain every term. use closes the cursor, the loop stops after five rows, and
            // a null cursor gives an empty list.
            context.contentResolver.query(
                MediaStore.Files.getContentUri("external"),
                arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                terms.joinToString(" AND ") { "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?" },
                terms.map { "%$it%" }.toTypedArray(),
                "${MediaStore.MediaColumns.DATE_MODIFIED} DESC",
            )?.use { c ->
                buildList { while (size < 5 && c.moveToNext()) add(c.getString(0)) }
            }.orEmpty()
        } catch (e: SecurityException) {
            return@withContext Result("I need permission to see your files before I can search them.")
        }
        Result(
            if (names.isEmpty()) {
                "I couldn't find any files matching \"$query\" on this phone."
            } else {
                "I found ${names.size} file${if (names.size == 1) "" else "s"} matching \"$query\": ${names.joinToString(", ")}."
            },
        )
    }
}
