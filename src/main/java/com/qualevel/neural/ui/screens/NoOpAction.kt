/*
 * Callback that does nothing, for places requiring a () -> Unit.
 */
package com.qualevel.neural.ui.screens

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
