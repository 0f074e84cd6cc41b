/*
 * Builds the confirm and dismiss callbacks for the rescan dialog. Confirming hides the dialog,
 * starts a media rescan in the given scope, shows a success or error message, and bumps a refresh
 * counter. Dismissing only hides the dialog.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun familyRescanAction(
    scope: CoroutineScope,
    confirmRescan: MutableState<Boolean>,
    api: AtlasApi,
    message: MutableState<String>,
    refresh: MutableIntState,
): () -> Unit = {
    confirmRescan.value = false
    scope.launch {
        val result = api.mediaRescan("")
        message.value = when (result) {
            is ApiResult.Success -> "Media rescan started."
            is ApiResult.Error -> result.message
        }
        // The counter is bumped after the message is set, whatever the outcome, so anything keyed
        // on it reloads even after an error.
        refresh.intValue += 1
    }
}

internal fun dismissRescanAction(confirmRescan: MutableState<Boolean>): () -> Unit = { confirmRescan.value = false }
