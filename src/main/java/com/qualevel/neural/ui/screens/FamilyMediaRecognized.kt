/*
 * Renders the recognized person's display name in semibold, with their relation below it in the
 * secondary color.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.FamilyRecognizedText(current: ManagementUiState<FamilyMediaBundle>) {
    // The unchecked cast requires the state to be Ready; any other state throws
    // ClassCastException.
    val person = (current as ManagementUiState.Ready).value.family.recognizedPerson
    Text("Recognized as ${person.displayName}", fontWeight = FontWeight.SemiBold)
    // A blank relation falls back to "family member".
    Text(
        person.relation.ifBlank { "family member" },
        color = MaterialTheme.colorScheme.secondary,
    )
}
