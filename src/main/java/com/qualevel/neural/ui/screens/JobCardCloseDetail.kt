/*
 * Closes the run detail view by clearing the shown detail.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.jobs.RunDetail

internal class JobCardCloseDetail(
    private val detail: MutableState<RunDetail?>,
) : () -> Unit {
    override fun invoke() {
        detail.value = null
    }
}
