/*
 * Hosts SettingsScreen as a navigation destination, bundling the settings store, API, auth
 * repository and account the screen needs so they reach it together when composed.
 */
package com.qualevel.neural.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.ui.screens.SettingsScreen

internal class SettingsRoute(
    private val settingsStore: SettingsStore,
    private val atlasApi: AtlasApi,
    private val authRepository: AuthRepository,
    private val account: AccountState.SignedIn,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        SettingsScreen(settingsStore, atlasApi, authRepository, account)
    }
}
