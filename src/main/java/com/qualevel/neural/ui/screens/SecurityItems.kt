package com.qualevel.neural.ui.screens

import androidx.compose.runtime.Composable
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasEmptyState
import com.qualevel.neural.ui.components.AtlasRow
import com.qualevel.neural.ui.components.AtlasSectionHeader
import com.qualevel.neural.ui.components.AtlasSectionTitle
import com.qualevel.neural.ui.components.AtlasStateKind

/** One titled entry of a list read from the server. */
@Composable
fun ApiListItem(title: String, subtitle: String) {
    AtlasCard { AtlasSectionTitle(title, subtitle) }
}

@Composable
fun SecurityHeaderItem() {
    AtlasSectionHeader("Security", "Authentication, transport, Android updates and remote access on Atlas.")
}

@Composable
fun SecurityNoteItem(note: String) {
    AtlasSectionHeader("Recent sign-in attempts", note)
}

@Composable
fun NoAuthAttemptsItem() {
    AtlasEmptyState("No sign-in attempts", "Atlas has recorded no recent sign-in attempts.")
}

/** A sign-in attempt; any outcome but success is marked as an error. */
@Composable
fun SecurityAttemptItem(title: String, subtitle: String, outcome: String) {
    AtlasRow(title, subtitle, if (outcome == "success") AtlasStateKind.Success else AtlasStateKind.Error)
}
