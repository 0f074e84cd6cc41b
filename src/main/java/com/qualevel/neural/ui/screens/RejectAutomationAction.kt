/*
 * Rejects an automation proposal by launching the call in scope; the caller's pending and message
 * states are updated from the result, with no change to any refresh counter.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AutomationProposal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RejectAutomationAction(
    private val scope: CoroutineScope,
    private val atlasApi: AtlasApi,
    private val proposal: AutomationProposal,
    private val pending: MutableState<AutomationProposal?>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Only a rejection Atlas took clears pending; a failure shows its message instead.
            when (val result = atlasApi.rejectAutomation(proposal)) {
                is ApiResult.Success -> {
                    // Setting pending to null drops the proposal for whatever reads this state,
                    // then the fixed confirmation text replaces any earlier message.
                    pending.value = null
                    message.value = "Action rejected."
                }
                is ApiResult.Error -> message.value = result.message
            }
        }
    }
}
