/*
 * Connects HomeScreen to navigation and turns the injected scope, drawer state and controller into
 * the two callbacks the screen receives; nothing runs until the screen invokes one of them.
 */
package com.qualevel.neural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomeRoute(
    private val atlasApi: AtlasApi,
    private val settingsStore: SettingsStore,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val currentRoute: String,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        HomeScreen(
            atlasApi = atlasApi,
            settingsStore = settingsStore,
            onOpenMenu = { scope.launch { drawerState.open() } },
            onOpenPreview = { navigateTo(currentRoute, navController, AtlasRoute.Preview.route) },
        )
    }
}
