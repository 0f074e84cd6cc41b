/*
 * Click callback that makes its fixed BackupTab option the selected tab.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectTabAction(
    private val option: BackupTab,
    private val tab: MutableState<BackupTab>,
) : () -> Unit {
    override fun invoke() {
        tab.value = option
    }
}
