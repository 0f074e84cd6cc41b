/*
 * Screen state for the automation view: loading, failed with a message, or ready with status, the
 * device list and each entity's state keyed by entity id.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.AutomationDevice
import com.qualevel.neural.data.AutomationState
import com.qualevel.neural.data.AutomationStatus

internal sealed class AutomationScreenState {
    data object Loading : AutomationScreenState()

    data class Ready(
        val status: AutomationStatus,
        val devices: List<AutomationDevice>,
        val statesByEntityId: Map<String, AutomationState>,
    ) : AutomationScreenState()

    data class Failed(val message: String) : AutomationScreenState()
}
