/*
 * Cancels the pending confirm prompt without running the action.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

internal class JobCardDismissConfirm(
    private val confirmAction: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        confirmAction.value = null
    }
}
