package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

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
            // The call's result is not checked, so pending is cleared and the rejected message
            // shown even if it fails.
            atlasApi.rejectAutomation(proposal)
            pending.value = null
            message.value = "Action rejected."
        }
    }
}
