/*
 * Wraps ChatScreen as a navigation destination. It passes the API and settings through, and turns
 * the screen's preview request into a navigation to the Preview route, from the route captured at
 * construction.
 */
package com.qualevel.neural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore

/** Shows ChatScreen; its preview links switch to the Preview tab. */
internal class ChatRoute(
    private val atlasApi: AtlasApi,
    private val settingsStore: SettingsStore,
    private val currentRoute: String,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        ChatScreen(
            atlasApi = atlasApi,
            settingsStore = settingsStore,
            onOpenPreview = { navigateTo(currentRoute, navController, AtlasRoute.Preview.route) },
        )
    }
}
