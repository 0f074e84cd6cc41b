/*
 * Callback that raises the shared refresh counter by one per invocation.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableIntState

private class IncrementRefreshAction(
    private val refresh: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        refresh.intValue++
    }
}
