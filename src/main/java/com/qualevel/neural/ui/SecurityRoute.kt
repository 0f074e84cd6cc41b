/*
 * Adapts SecurityScreen to a navigation destination, handing it the AtlasApi captured at
 * construction.
 */
package com.qualevel.neural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.ui.screens.SecurityScreen

/**
 * Shows SecurityScreen. invoke needs an AnimatedContentScope receiver, such as a navigation
 * destination's content lambda.
 */
internal class SecurityRoute(private val atlasApi: AtlasApi) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        SecurityScreen(atlasApi)
    }
}
