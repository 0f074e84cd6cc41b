/*
 * Shows one tab's note in a collapsible card, lets the user edit it, and stores it through
 * TabNotesStore and AtlasApi. The stored note arrives as a flow collected into state, and a
 * LaunchedEffect copies it into an editable draft; both buttons send from the draft or the store.
 * Save writes the draft locally, then sends it to Atlas when an API is given. Sync sends every
 * stored note. Results appear in a status line, and the collapsed card shows a preview of at most
 * 120 characters.
 */
package com.qualevel.neural.ui.components

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.TabNotesStore
import kotlinx.coroutines.launch

/**
 * Collapsible per-tab notes box. Saves locally and syncs to Atlas
 * (via atlasApi) so Atlas can read the notes kept for each tab.
 */
@Composable
fun TabNotesCard(tabRoute: String, tabLabel: String, atlasApi: AtlasApi? = null) {
    val ctx: Context = LocalContext.current
    // Built from the application context and remembered without a key, so it is not rebuilt when
    // tabRoute changes.
    val store = remember { TabNotesStore(ctx.applicationContext) }
    // Until the flow emits, the note reads as "", so the draft stays empty and the collapsed
    // preview stays hidden.
    val noteState = store.noteFlow(tabRoute).collectAsState(initial = "")
    // Keyed on tabRoute, like open and syncStatus below, so switching tabs resets the draft,
    // collapses the card and clears the status.
    var draft by remember(tabRoute) { mutableStateOf("") }
    var open by remember(tabRoute) { mutableStateOf(false) }
    var syncStatus by remember(tabRoute) { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Take over the stored note unless the user has unsaved edits
    LaunchedEffect(tabRoute, noteState.value) {
        // Reruns only when the route or stored value changes, not when the user types. Example: if
        // the draft is "" and the store emits "abc", the draft becomes "abc". If the draft is
        // "abcd" and the store then emits "xyz", the edits are kept. A draft the user has fully
        // cleared counts as empty and is overwritten.
        if (draft.isEmpty() || draft == noteState.value) draft = noteState.value
    }

    AtlasCard {
        TextButton(onClick = { open = !open }) {
            Text(if (open) { if (tabLabel.isNotBlank()) "- $tabLabel notes" else "- My observations" }
                 else { if (tabLabel.isNotBlank()) "+ $tabLabel notes" else "+ My observations" })
        }
        if (open) {
            Text(
                "Write what you notice on this tab. Saved on this phone AND sent to Atlas automatically.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(value = draft, onValueChange = { draft = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(top = 8.dp),
                label = { Text(if (tabLabel.isNotBlank()) "$tabLabel observations" else "My observations") })
            TextButton(onClick = {
                scope.launch {
                    // The local save finishes before the network call, so a failed send still
                    // leaves the note on the phone. With a null atlasApi, no status is shown.
                    store.setNote(tabRoute, draft)
                    if (atlasApi != null) {
                        try {
                            atlasApi.saveTabNote(
                                tabRoute = tabRoute,
                                note = draft,
                                activitySummary = "",
                            )
                            syncStatus = "Saved and sent to Atlas."
                        } catch (_: Exception) {
                            syncStatus = "Saved on phone. Atlas sync failed (still works offline)."
                        }
                    }
                }
            }) { Text("Save note") }
            TextButton(onClick = {
                scope.launch {
                    if (atlasApi != null) {
                        // One failure stops the loop; notes already sent stay sent, but the status
                        // reports failure.
                        try {
                            // Push every locally stored note
                            store.allNotes().forEach { (route, note) ->
                                atlasApi.saveTabNote(
                                    tabRoute = route,
                                    note = note, activitySummary = "",
                                )
                            }
                            // Also reached when the store holds no notes, in which case nothing
                            // was sent.
                            syncStatus = "Synced."
                        } catch (_: Exception) { syncStatus = "Sync failed - check connection." }
                    } else { syncStatus = "Not connected yet." }
                }
            }) { Text("Sync to Atlas") }
            // Blank status is hidden, which covers the initial "" and a Save without atlasApi.
            if (syncStatus.isNotBlank()) {
                Text(syncStatus, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                     color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
            }
        } else if (noteState.value.isNotBlank()) {
            // A 150-character note shows its first 120 characters plus an ellipsis; a note of
            // exactly 120 shows no ellipsis.
            Text(noteState.value.take(120) + if (noteState.value.length > 120) "\u2026" else "",
                 modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                 color = MaterialTheme.colorScheme.onSurfaceVariant,
                 style = MaterialTheme.typography.bodySmall)
        }
    }
}
