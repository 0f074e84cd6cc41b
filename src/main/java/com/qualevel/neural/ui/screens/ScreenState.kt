/*
 * Screen state that is loading, loaded with a list of string pairs, or failed with a message.
 */
package com.qualevel.neural.ui.screens

import kotlin.Pair

internal sealed class ScreenState {
    object Loading : ScreenState()
    data class Loaded(val entries: List<Pair<String, String>>) : ScreenState()
    data class Failed(val message: String) : ScreenState()
}
