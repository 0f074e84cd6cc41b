/*
 * Registers the app's destinations on a navigation graph builder, linking each AtlasRoute route
 * string to the content composed there. The class holds shared dependencies and gives each
 * destination only the ones it uses. Most destinations build a route object and call its invoke
 * with the back stack entry, while three call a screen composable directly. Because it implements
 * Function1 over NavGraphBuilder, an instance can be passed where a graph-builder lambda is
 * expected.
 */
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
 * currentRoute is an immutable String captured when this object is built, so Chat and Speak
 * receive that value rather than any later route.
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
    override fun invoke(builder: NavGraphBuilder) {
        builder.composable(AtlasRoute.Chat.route) {
            // The route object is created inside the content lambda, so a new instance is built
            // each time this content composes; nothing here keeps it between compositions.
            with(ChatRoute(atlasApi, settingsStore, currentRoute, navController)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Preview.route) {
            with(PreviewRoute()) { invoke(it) }
        }
        builder.composable(AtlasRoute.Speak.route) {
            with(HomeRoute(atlasApi, settingsStore, scope, drawerState, currentRoute, navController)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Agents.route) {
            with(AgentsRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Jobs.route) {
            with(JobsRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Shop.route) {
            with(ShopRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.System.route) {
            with(SystemRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Models.route) {
            // Models, Storage and Backup ignore the back stack entry and call their screens
            // directly.
            ModelsScreen(atlasApi)
        }
        builder.composable(AtlasRoute.Storage.route) {
            StorageBackupsScreen(atlasApi)
        }
        builder.composable(AtlasRoute.Backup.route) {
            // Backup is the only destination here that gets no AtlasApi.
            BackupScreen(
                settingsStore,
                phoneBackupRepository,
            )
        }
        builder.composable(AtlasRoute.Family.route) {
            with(FamilyRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Security.route) {
            with(SecurityRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.DarkMoon.route) {
            with(DarkMoonRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.Automation.route) {
            with(AutomationRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.AppInstalls.route) {
            with(AppInstallsRoute(atlasApi)) { invoke(it) }
        }
        builder.composable(AtlasRoute.About.route) {
            with(AboutRoute()) { invoke(it) }
        }
        builder.composable(AtlasRoute.Settings.route) {
            // Settings is the only destination that receives authRepository and the signed-in
            // account.
            with(SettingsRoute(settingsStore, atlasApi, authRepository, account)) { invoke(it) }
        }
    }
}
