/*
 * Lays out the signed-in shell's body: a notes card for the shown destination is stacked above the
 * navigation host, and both sit inside the Scaffold's inner padding. Every dependency it receives
 * is passed straight on to the card or to NavGraphRoutes, so it keeps no state of its own.
 */
package com.qualevel.neural.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost

import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.SettingsStore
import com.qualevel.neural.ui.components.AtlasEmptyState
import com.qualevel.neural.ui.components.TabNotesCard

import kotlinx.coroutines.CoroutineScope

/**
 * The shell's content: the shown destination's TabNotesCard over NavGraphRoutes as the graph, Speak
 * first, inside the Scaffold's padding. currentDestination is the AtlasRoute of currentRoute, which
 * the shell's bars already show.
 */
@Composable
internal fun AtlasNavHost(
    navController: NavHostController,
    settingsStore: SettingsStore,
    atlasApi: AtlasApi,
    authRepository: AuthRepository,
    currentRoute: String,
    currentDestination: AtlasRoute,
    phoneBackupRepository: PhoneBackupRepository,
    account: AccountState.SignedIn,
    innerPadding: PaddingValues,
    scope: CoroutineScope,
    drawerState: DrawerState,
) {
    // Padding is applied once on the Column, so the card and the host below it both sit inside the
    // bars.
    Column(Modifier.padding(innerPadding)) {
        // The notes of the destination shown, above its content.
        TabNotesCard(currentDestination.route, currentDestination.label, atlasApi)
        // weight(1f) gives the host all the height the card leaves. The start destination matters
        // only when the back stack is empty.
        NavHost(
            navController = navController,
            startDestination = AtlasRoute.Speak.route,
            modifier = Modifier.weight(1f),
            builder = NavGraphRoutes(
                atlasApi,
                settingsStore,
                currentRoute,
                navController,
                scope,
                drawerState,
                phoneBackupRepository,
                authRepository,
                account,
            ),
        )
    }
}

