/*
 * Approves an automation proposal in a coroutine, then writes the outcome to message, clears
 * pending and increments refresh for whatever observes it.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AutomationProposal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ApproveAutomationAction(
    private val scope: CoroutineScope,
    private val atlasApi: AtlasApi,
    private val proposal: AutomationProposal,
    private val message: MutableState<String>,
    private val pending: MutableState<AutomationProposal?>,
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // The proposal's own sensitive flag is passed along as the sensitive argument.
            val result = atlasApi.approveAutomation(proposal, sensitive = proposal.sensitive)
            message.value = when (result) {
                is ApiResult.Success -> "Action approved and sent."
                is ApiResult.Error -> result.message
            }
            // Both steps run after success and error alike, so a failed approval still drops the
            // proposal.
            pending.value = null
            refresh.intValue++
        }
    }
}
