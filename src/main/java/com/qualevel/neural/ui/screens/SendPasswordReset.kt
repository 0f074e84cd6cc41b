/*
 * Requests a password reset email for the signed-in account's address and shows either a
 * confirmation or the repository's error message in the status state.
 */
package com.qualevel.neural.ui.screens

import androidx.compose.runtime.MutableState

import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AuthRepository

suspend fun sendPasswordReset(
    repository: AuthRepository,
    account: AccountState.SignedIn,
    statusMessage: MutableState<String?>,
) {
    val result = repository.sendPasswordReset(account.email)
    val message = when (result) {
        is ApiResult.Success -> "Password reset email sent."
        is ApiResult.Error -> result.message
    }
    statusMessage.value = message
}
