/*
 * Stores one free-text note per tab route in a preferences DataStore. Each note can be observed as
 * a Flow, written or cleared with a suspend edit, or read all at once. Routes become keys by
 * adding a prefix and swapping slashes for underscores, and allNotes reverses that mapping on a
 * single snapshot.
 */
package com.qualevel.neural.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.tabNotesDataStore by preferencesDataStore(name = "atlas_tab_notes")

/**
 * Per-tab notes persisted in a preferences DataStore.
 * Key is derived from the tab route; value is the note text.
 */
class TabNotesStore(private val context: Context) {

    fun noteFlow(tabRoute: String): Flow<String> {
        val key = stringPreferencesKey(noteKey(tabRoute))
        // When no note is saved for the route, the flow emits an empty string instead of null.
        return context.tabNotesDataStore.data.map { prefs -> prefs[key] ?: "" }
    }

    suspend fun setNote(tabRoute: String, text: String) {
        val key = stringPreferencesKey(noteKey(tabRoute))
        context.tabNotesDataStore.edit { prefs ->
            if (text.isBlank()) {
                prefs.remove(key)
            } else {
                // Text longer than MAX_NOTE_LEN is cut to its first 8000 characters.
                prefs[key] = text.take(MAX_NOTE_LEN)
            }
        }
    }

    suspend fun allNotes(): Map<String, String> {
        val prefs = context.tabNotesDataStore.data.first()
        val out = mutableMapOf<String, String>()
        for ((k, v) in prefs.asMap().entries) {
            val name = k.name
            if (name.startsWith(NOTE_PREFIX)) {
                // For example, key "note_a_b" yields route "a/b", because every underscore is
                // turned back into a slash.
                val route = name.removePrefix(NOTE_PREFIX).replace('_', '/')
                // Values that are not strings become empty and are then skipped.
                val value = (v as? String)?.trim().orEmpty()
                if (value.isNotBlank()) out[route] = value
            }
        }
        return out
    }

    companion object {
        private const val NOTE_PREFIX = "note_"
        private const val MAX_NOTE_LEN = 8000
        fun noteKey(tabRoute: String): String = NOTE_PREFIX + tabRoute.replace('/', '_')
    }
}
