/*
 * Confirms the pending job-card action. It closes the confirm prompt and runs the action in the
 * background.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.jobs.AtlasJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class JobCardConfirmAction(
    private val scope: CoroutineScope,
    private val confirmAction: MutableState<String?>,
    private val atlasApi: AtlasApi,
    private val projected: AtlasJob,
    private val onChanged: () -> Unit,
    private val actionError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The action is copied before the state is cleared, because clearing loses it. Clearing
        // first closes the prompt before the network call starts.
        val action = confirmAction.value
        confirmAction.value = null
        scope.launch {
            JobCardActionRunner(action, atlasApi, projected, onChanged, actionError).invoke(this)
        }
    }
}
