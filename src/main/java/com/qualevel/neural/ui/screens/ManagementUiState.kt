/*
 * Screen state that is loading, ready with a value, or failed with a message; typing Loading and
 * Failed as Nothing lets them fit any T.
 */
package com.qualevel.neural.ui.screens

sealed interface ManagementUiState<out T> {
    data object Loading : ManagementUiState<Nothing>
    data class Ready<T>(val value: T) : ManagementUiState<T>
    data class Failed(val message: String) : ManagementUiState<Nothing>
}
