/*
 * Signs the user out by delegating entirely to the auth repository.
 */
package com.qualevel.neural.ui.screens

import com.qualevel.neural.data.AuthRepository

suspend fun signOut(repository: AuthRepository) {
    repository.signOut()
}
