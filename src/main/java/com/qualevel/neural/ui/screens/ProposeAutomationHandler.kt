/*
 * Requests a proposal to set one capability of one device to a value, launching the call in scope
 * and passing the outcome to exactly one of two callbacks.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.AtlasApi
import com.qualevel.neural.data.AutomationCapability
import com.qualevel.neural.data.AutomationDevice
import com.qualevel.neural.data.AutomationProposal
import com.qualevel.neural.data.TypedApiResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProposeAutomationHandler(
    private val scope: CoroutineScope,
    private val atlasApi: AtlasApi,
    private val device: AutomationDevice,
    private val capability: AutomationCapability,
    private val onProposed: (AutomationProposal) -> Unit,
    private val onError: (String) -> Unit,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        scope.launch {
            // The value is untyped so one handler serves any capability; errors are turned into a
            // string by safeAutomationError before reaching onError.
            when (val result = atlasApi.proposeAutomation(device.id, capability, value)) {
                is TypedApiResult.Success -> onProposed(result.value)
                is TypedApiResult.Error -> onError(result.safeAutomationError())
            }
        }
    }
}
