/*
 * Wraps a media permission request in a stable callback that composables can use as a click
 * handler.
 */
package com.qualevel.neural.ui.screens

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberLaunchMediaPermissionsAction(
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    mediaPermissions: Array<String>
): () -> Unit {
    // Keyed on both inputs, so the same lambda is reused until the launcher or array instance
    // changes; every listed permission is requested at once.
    return remember(permissionLauncher, mediaPermissions) {
        { permissionLauncher.launch(mediaPermissions) }
    }
}
