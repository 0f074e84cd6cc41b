/*
 * Adapts PreviewScreen, which takes no arguments, to a navigation destination's content.
 */
package com.qualevel.neural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** Shows PreviewScreen. */
internal class PreviewRoute {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PreviewScreen()
    }
}
