/*
 * Maps a typed API result to UI state: Success becomes Ready with its value, and Error becomes
 * Failed with its message.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.TypedApiResult

object ManagementStateReducer {
    fun <T> from(result: TypedApiResult<out T>): ManagementUiState<T> =
        when (result) {
            is TypedApiResult.Success -> ManagementUiState.Ready(result.value)
            is TypedApiResult.Error -> ManagementUiState.Failed(result.message)
        }
}
