package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.AccountState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AuthRepository

/**
 * Renews the Atlas session, which brings the role Atlas now gives the account, and reports it.
 */
internal suspend fun refreshAccount(
    repository: AuthRepository,
    account: AccountState.SignedIn,
    onMessage: (String) -> Unit,
) {
    val message = when (val result = repository.ensureAtlasSession()) {
        is ApiResult.Success -> {
            val role = (repository.state.value as? AccountState.SignedIn)?.role ?: account.role
            if (role == account.role) "Permissions are up to date." else "Access is now: $role"
        }
        is ApiResult.Error -> result.message
    }
    onMessage(message)
}
