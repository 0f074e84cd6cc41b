/*
 * Shows a panel of the Empty kind with no Retry button, since onRetry is left null.
 */
package com.qualevel.neural.ui.components

import androidx.compose.runtime.Composable

/** Says that a list has nothing to show yet, and why. */
@Composable
fun AtlasEmptyState(title: String, message: String) {
    AtlasStatePanel(title, message, AtlasStateKind.Empty)
}
