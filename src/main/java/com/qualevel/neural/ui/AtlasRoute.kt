/*
 * Lists every navigation destination the app can show, each with its route string, label resource
 * and icon. Entries keep their declaration order, so iterating the values gives this sequence. The
 * label extension resolves the string resource while composing, so the text follows the current
 * locale.
 */
package com.qualevel.neural.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.FamilyRestroom
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Monitor
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Task
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

import com.qualevel.neural.R

/**
 * A route string is meant to be unique, since it is the value that identifies a destination, while
 * the label and icon are only what is displayed.
 */
enum class AtlasRoute(
    val route: String,
    val labelRes: Int,
    val icon: ImageVector,
) {
    Speak("speak", R.string.nav_speak, Icons.Filled.Mic),
    Chat("chat", R.string.nav_chat, Icons.AutoMirrored.Filled.Chat),
    Preview("preview", R.string.nav_preview, Icons.Filled.Visibility),
    Agents("agents", R.string.nav_agents, Icons.Filled.SmartToy),
    Jobs("jobs", R.string.nav_jobs, Icons.Filled.Task),
    Shop("shop", R.string.nav_shop, Icons.Filled.ShoppingCart),
    System("system", R.string.nav_system, Icons.Filled.Monitor),
    Models("models", R.string.nav_models, Icons.Filled.Memory),
    Storage("storage", R.string.nav_storage, Icons.Filled.Storage),
    /**
     * The route string need not match the entry name: Backup uses "phone-backup" and AppInstalls
     * uses "app-installs". Any lookup must compare against the route field, not the enum name.
     */
    Backup("phone-backup", R.string.nav_phone_backup, Icons.Filled.CloudUpload),
    Family("family", R.string.nav_family_media, Icons.Filled.FamilyRestroom),
    Security("security", R.string.nav_security, Icons.Filled.Security),
    /**
     * The route is all lowercase ("darkmoon"), while the entry name uses camel case.
     */
    DarkMoon("darkmoon", R.string.nav_darkmoon, Icons.Filled.BugReport),
    Automation("automation", R.string.nav_automation, Icons.Filled.Home),
    About("about", R.string.nav_about, Icons.Filled.Info),
    AppInstalls("app-installs", R.string.nav_app_installs, Icons.Filled.Devices),
    Settings("settings", R.string.nav_settings, Icons.Filled.Settings),
}

/** The route's name as the drawer, the bottom bar and the top bar show it. */
val AtlasRoute.label: String
    /**
     * stringResource only works inside a composition, so this label can only be read from a
     * composable, and it changes when the configuration changes.
     */
    @Composable get() = stringResource(labelRes)
