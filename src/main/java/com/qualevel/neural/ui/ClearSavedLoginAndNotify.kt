/*
 * Clears the stored login through the repository, then asks the user via onStatus to sign in
 * again.
 */
package com.qualevel.neural.ui

import com.qualevel.neural.data.AuthRepository

internal suspend fun clearSavedLoginAndNotify(
    authRepository: AuthRepository,
    onStatus: (String) -> Unit,
) {
    authRepository.clearSavedLogin()
    onStatus("Saved login cleared. Enter your email and password, then sign in again.")
}
