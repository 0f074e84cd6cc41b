/*
 * Wraps AboutScreen as a route object whose composable invoke, run inside an animated navigation
 * destination, draws the screen without keeping any state of its own.
 */
package com.qualevel.neural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.qualevel.neural.ui.screens.AboutScreen

/**
 * Shows AboutScreen. invoke needs an AnimatedContentScope receiver, such as a navigation
 * destination's content lambda.
 */
internal class AboutRoute {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AboutScreen()
    }
}
