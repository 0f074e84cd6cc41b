package com.qualevel.neural.ui

import androidx.compose.material3.DrawerState
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable

import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.ui.screens.BackupScreen
import com.qualevel.neural.ui.screens.ModelsScreen
import com.qualevel.neural.ui.screens.StorageBackupsScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Implements Function1<NavGraphBuilder, Unit>, the same type as a NavGraphBuilder.() -> Unit
 * lambda, so an instance can be passed straight to NavHost as its graph builder. Every dependency
 * is fixed at construction, including the currentRoute string, so Chat and Speak see a route
 * change only when a new instance is built.
 */
internal class NavGraphRoutes(
    private val atlasApi: AtlasApi,
    private val settingsStore: SettingsStore,
    private val currentRoute: String,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState,
    private val phoneBackupRepository: PhoneBackupRepository,
    private val authRepository: AuthRepository,
    private val account: AccountState.SignedIn,
) : Function1<NavGraphBuilder, Unit> {
    override fun invoke(NavHost: NavGraphBuilder) {
        NavHost.composable(AtlasRoute.Chat.route) {
            ChatRoute(atlasApi, settingsStore, currentRoute, navController)
        }
        NavHost.composable(AtlasRoute.Preview.route) {
            PreviewRoute()
        }
        NavHost.composable(AtlasRoute.Speak.route) {
            // Speak is the only destination given the caller's coroutine scope and drawer state.
            SpeakRoute(atlasApi, settingsStore, scope, drawerState, currentRoute, navController)
        }
        NavHost.composable(AtlasRoute.Agents.route) {
            AgentsRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.Jobs.route) {
            JobsRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.Shop.route) {
            ShopRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.System.route) {
            SystemRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.Models.route) {
            ModelsScreen(atlasApi)
        }
        NavHost.composable(AtlasRoute.Storage.route) {
            StorageBackupsScreen(atlasApi)
        }
        // Backup works from settings and the phone backup repository alone and is not given
        // atlasApi.
        NavHost.composable(AtlasRoute.Backup.route) {
            BackupScreen(
                settingsStore,
                phoneBackupRepository,
            )
        }
        NavHost.composable(AtlasRoute.Family.route) {
            FamilyRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.Security.route) {
            SecurityRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.DarkMoon.route) {
            DarkMoonRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.Automation.route) {
            AutomationRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.AppInstalls.route) {
            AppInstallsRoute(atlasApi)
        }
        NavHost.composable(AtlasRoute.About.route) {
            AboutRoute()
        }
        // Only Settings receives authRepository and the account, whose SignedIn type means this
        // graph cannot be built without a signed-in user.
        NavHost.composable(AtlasRoute.Settings.route) {
            SettingsRoute(settingsStore, atlasApi, authRepository, account)
        }
    }
}
