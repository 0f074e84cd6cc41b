/*
 * Adds three items to a lazy list: a heading with the app name, a row with the installed version
 * and a row that describes the server. Both rows use the Success kind, so their dots are green.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.qualevel.neural.R
import com.qualevel.neural.ui.components.AtlasRow
import com.qualevel.neural.ui.components.AtlasSectionHeader
import com.qualevel.neural.ui.components.AtlasStateKind

/** The About page: the app, its installed version, and what it talks to. */
fun LazyListScope.AboutScreenItems() {
    item { AtlasSectionHeader(stringResource(R.string.app_name), "The phone side of your home Atlas server.") }
    item {
        // LocalContext can be read only during composition, so the context is taken inside the
        // item.
        val context = LocalContext.current
        // runCatching turns any exception from the package lookup into null, and the row then
        // shows "unknown", as it does for a null versionName.
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        AtlasRow("Version", version ?: "unknown", AtlasStateKind.Success)
    }
    item { AtlasRow("Server", "Speak, chat and manage your Atlas server from this phone.", AtlasStateKind.Success) }
}
