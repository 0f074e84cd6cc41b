/*
 * Decides which top-level screen to show from two state flows, then builds the navigation shell
 * around the signed-in app. AtlasNeuralApp reads installation policy first and account state
 * second, and it returns early with a spinner, the lock screen or the account screen. Only a
 * signed-in account reaches OwnerUpdateDialog and MainAppShell. MainAppShell owns the nav
 * controller, the drawer state and one coroutine scope, asks once for Phone Bridge consent, and
 * sends drawer and bottom-bar clicks through navigateTo. The route read from the back stack drives
 * the title, the selected items and whether each bar appears.
 */
package com.qualevel.neural.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.qualevel.neural.backup.PhoneBackupRepository
import com.qualevel.neural.bridge.SupabaseBridge
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.InstallationPolicyRepository
import com.qualevel.neural.data.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// Tabs shown in the bottom bar.
private val primaryTabs = listOf(AtlasRoute.Speak, AtlasRoute.Chat, AtlasRoute.Preview)

/**
 * Root composable: waits for the installation policy, shows the lock screen
 * when the installation is locked, requires sign-in, offers a requested
 * update, and then shows the main app shell.
 */
@Composable
fun AtlasNeuralApp(
    settingsStore: SettingsStore,
    atlasApi: AtlasApi,
    authRepository: AuthRepository,
    policyRepository: InstallationPolicyRepository,
    phoneBackupRepository: PhoneBackupRepository,
) {
    val policyState by policyRepository.state.collectAsState()
    // The full-screen spinner appears only while a check runs and revision is still 0L. Once
    // revision is nonzero, a later check (for example from onForeground) falls through, so the
    // current screen stays in place instead of being replaced by the spinner.
    if (policyState.checking && policyState.revision == 0L) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text("Checking installation policy…", modifier = Modifier.padding(top = 16.dp))
        }
        return
    }
    // Lock is tested before sign-in, so a locked installation never reaches AccountScreen or the
    // shell. Each early return ends this composition pass, so nothing below it is composed.
    if (policyState.locked) {
        // The method reference means each press calls policyRepository.onForeground. The lock
        // screen disables its button while policyState.checking is true.
        LockedInstallationScreen(
            checking = policyState.checking,
            onCheckAgain = policyRepository::onForeground,
        )
        return
    }

    val accountState by authRepository.state.collectAsState()
    // The as? cast yields null for every state other than SignedIn, and that null routes to
    // AccountScreen.
    val signedIn = accountState as? com.qualevel.neural.data.AccountState.SignedIn
    if (signedIn == null) {
        // Sign-in is required before any feature is reachable.
        AccountScreen(
            state = accountState,
            authRepository = authRepository,
            settingsStore = settingsStore,
            atlasApi = atlasApi,
        )
        return
    }

    // Composed on every pass that reaches the shell and given the current policyState, so each
    // policy emission recomposes it next to the shell.
    OwnerUpdateDialog(settingsStore, policyState)
    MainAppShell(
        settingsStore = settingsStore,
        atlasApi = atlasApi,
        authRepository = authRepository,
        account = signedIn,
        phoneBackupRepository = phoneBackupRepository,
    )
}

/**
 * Builds the signed-in UI. The drawer, the optional top bar and the optional bottom bar all read
 * one currentRoute, and all navigation goes through navigateTo against the same remembered
 * navController.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MainAppShell(
    settingsStore: SettingsStore,
    atlasApi: AtlasApi,
    authRepository: AuthRepository,
    account: com.qualevel.neural.data.AccountState.SignedIn,
    phoneBackupRepository: PhoneBackupRepository,
) {
    // Remembered so the back stack, the drawer position and the scope survive recomposition. The
    // drawer starts closed.
    val navController = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()

    // Phone Bridge consent dialog — shown after sign-in until the user has decided.
    val bridgeAsked = settingsStore.cloudBridgeAskedFlow.collectAsState(initial = true)
    // The initial values are chosen so nothing happens before the store emits. bridgeAsked starts
    // true, so the consent dialog cannot flash open, and bridgeAccepted starts false, so the
    // bridge is not enabled early.
    val bridgeAccepted = settingsStore.cloudBridgeAcceptedFlow.collectAsState(initial = false)
    // Kept apart from the stored flag so the dialog can be hidden right after a button persists
    // the choice, without waiting for the flow to emit again.
    val showBridgeConsent = remember { mutableStateOf(false) }
    // Owners get every AtlasRoute entry; everyone else gets the fixed six-route list. Here the
    // list filters which drawer entries appear.
    val allowedRoutes = if (account.isOwner) {
        AtlasRoute.entries
    } else {
        listOf(AtlasRoute.Speak, AtlasRoute.Chat, AtlasRoute.Preview, AtlasRoute.Backup, AtlasRoute.About, AtlasRoute.Settings)
    }
    // Runs again whenever the stored asked flag changes. It only ever opens the dialog; the two
    // buttons are what close it.
    LaunchedEffect(bridgeAsked.value) {
        if (!bridgeAsked.value) showBridgeConsent.value = true
    }
    // Each value, including the initial false, is pushed into SupabaseBridge. For example, if true
    // is stored, the first pass sets false, then the store emits true, and the effect reruns, sets
    // true and flushes the queue to the current base URL.
    LaunchedEffect(bridgeAccepted.value) {
        SupabaseBridge.setAccepted(bridgeAccepted.value)
        if (bridgeAccepted.value) SupabaseBridge.flushQueueToAtlas(settingsStore.currentBaseUrl())
    }
    // An empty onDismissRequest means back presses and outside taps leave the dialog open, so the
    // user must choose Enable or Keep Off.
    if (showBridgeConsent.value) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Enable Phone Bridge?") },
            text = { Text("Why: Atlas can learn from what happens on your phone so it can notice problems and offer more helpful suggestions.\n\nWhat changes: the app may send diagnostics and selected phone context to your Atlas cloud server. Personal secrets are filtered before they leave the phone. You can change this in Settings > Cloud Bridge.") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Persisting first also makes bridgeAccepted emit true, which reruns the
                        // effect above and calls SupabaseBridge.setAccepted(true).
                        settingsStore.setCloudBridgeConsent(asked = true, accepted = true)
                        showBridgeConsent.value = false
                        // Enable cloud mirror on Atlas side
                        runCatching { atlasApi.setCloudMirror(settingsStore.currentBaseUrl(), true) }
                        // The mirror call is wrapped in runCatching, so if it fails the queue is
                        // still flushed here.
                        SupabaseBridge.flushQueueToAtlas(settingsStore.currentBaseUrl())
                    }
                }) { Text("Enable") }
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Storing asked = true keeps bridgeAsked true, so the dialog is not
                        // offered again on later launches.
                        settingsStore.setCloudBridgeConsent(asked = true, accepted = false)
                        showBridgeConsent.value = false
                    }
                }) { Text("Keep Off") }
            },
        )
    }
    // The entry is null until the nav graph has a destination, so the route falls back to Speak.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route ?: AtlasRoute.Speak.route
    // A route that matches no AtlasRoute.route falls back to Speak, and the top bar then shows
    // Speak's label.
    val currentDestination = AtlasRoute.entries.firstOrNull { it.route == currentRoute } ?: AtlasRoute.Speak
    val isSpeak = currentRoute == AtlasRoute.Speak.route
    // The bottom bar appears only on the three primary tab routes and is hidden on drawer-only
    // screens.
    val showBottomBar = currentRoute in primaryTabs.map { it.route }

    ModalNavigationDrawer(
        gesturesEnabled = false, // open ONLY via the hamburger button in the top bar
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                drawerContainerColor = com.qualevel.neural.ui.theme.atlasGlassBar,
            ) {
                // The filter keeps AtlasRoute.entries declaration order, not allowedRoutes order.
                // On click, closing the drawer is launched in the background while navigation
                // happens at once.
                AtlasRoute.entries.filter { it in allowedRoutes }.forEach { destination ->
                    NavigationDrawerItem(
                        icon = { Icon(destination.icon, contentDescription = null) },
                        label = { Text(destination.label) },
                        selected = currentRoute == destination.route,
                        onClick = {
                            scope.launch { drawerState.close() }
                            navigateTo(currentRoute, navController, destination.route)
                        },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        // innerPadding is handed to AtlasNavHost so content can avoid whichever bars are shown for
        // the current route.
        Scaffold(
            // Transparent so the app background shows through.
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onBackground,
            topBar = {
                if (isSpeak) {
                    // Speak has no top app bar: HomeScreen floats its own drawer button.
                } else {
                    // The title comes from currentDestination, so it inherits the Speak fallback
                    // for unmatched routes.
                    TopAppBar(
                        title = { Text(currentDestination.label) },
                        navigationIcon = {
                            IconButton(onClick = {
                                scope.launch { drawerState.open() }
                            }) {
                                Icon(Icons.Filled.Menu, contentDescription = "Open navigation drawer")
                            }
                        },
                        // Transparent bar lets the background show through.
                        colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                            containerColor = Color.Transparent,
                            navigationIconContentColor = MaterialTheme.colorScheme.onBackground,
                            titleContentColor = MaterialTheme.colorScheme.onBackground,
                        ),
                    )
                }
            },
            bottomBar = {
                if (showBottomBar) {
                    // Selection is recomputed from currentRoute on each pass, so the tab highlight
                    // follows back presses as well as taps.
                    NavigationBar(containerColor = com.qualevel.neural.ui.theme.atlasGlassBar) {
                        primaryTabs.forEach { destination ->
                            NavigationBarItem(
                                selected = currentRoute == destination.route,
                                onClick = { navigateTo(currentRoute, navController, destination.route) },
                                icon = { Icon(destination.icon, contentDescription = destination.label) },
                                label = { Text(destination.label) },
                            )
                        }
                    }
                }
            },
        ) { innerPadding ->
            AtlasNavHost(
                navController = navController,
                settingsStore = settingsStore,
                atlasApi = atlasApi,
                authRepository = authRepository,
                currentRoute = currentRoute,
                currentDestination = currentDestination,
                phoneBackupRepository = phoneBackupRepository,
                account = account,
                innerPadding = innerPadding,
                scope = scope,
                drawerState = drawerState,
            )
        }
    }
}

/**
 * Navigates to [route] unless it is already the current route, popping up to
 * the graph's start destination and restoring saved state.
 */
internal fun navigateTo(currentRoute: String, navController: NavHostController, route: String) {
    // Tapping the item for the current route does nothing, which leaves the back stack and that
    // screen's state untouched.
    if (currentRoute == route) return
    navController.navigate(route) {
        // The back stack is cut down to the start destination, saving the state of what is popped,
        // and restoreState brings back the target's saved state. For example, going from start to
        // Chat and then to Preview leaves start and Preview, so back returns to start.
        // launchSingleTop stops a duplicate entry from being pushed on top.
        popUpTo(navController.graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}

/**
 * Shown whenever the policy is locked. Its only action is the re-check callback, and the lock
 * stays until a later policy state reports unlocked.
 */
@Composable
private fun LockedInstallationScreen(
    checking: Boolean,
    onCheckAgain: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Security, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text("Atlas Neural is locked", modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.headlineSmall)
        Text(
            "This installation was remotely locked by its owner. Atlas features stay disabled until the server confirms an unlock. The lock remains active while offline.",
            modifier = Modifier.padding(top = 12.dp),
        )
        // Disabled while a check is running, so repeated presses cannot start overlapping checks,
        // and the label reads Checking… during that time.
        Button(onClick = onCheckAgain, enabled = !checking, modifier = Modifier.padding(top = 24.dp)) {
            Text(if (checking) "Checking…" else "Check again")
        }
    }
}
