/*
 * Copies each Boolean that a flow emits into a Compose state, so the screen recomposes with the
 * latest listen flag.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class HeyListenCollector(
    private val heyListen: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        heyListen.value = value
    }
}
