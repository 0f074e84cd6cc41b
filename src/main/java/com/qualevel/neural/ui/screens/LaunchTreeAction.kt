/*
 * Provides a remembered callback that starts the given tree launcher.
 */
package com.qualevel.neural.ui.screens

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberLaunchTreeAction(treeLauncher: ManagedActivityResultLauncher<Uri?, Uri?>): () -> Unit {
    // The launcher is started with a null input; the lambda is rebuilt only when the launcher
    // changes.
    return remember(treeLauncher) { { treeLauncher.launch(null) } }
}
