/*
 * Clears the job output currently selected for display, which closes its view.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

internal class AntigravityClearSelectedResult(
    private val selectedResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedResult.value = null
    }
}
