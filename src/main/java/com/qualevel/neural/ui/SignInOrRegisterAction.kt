/*
 * Performs the account form's submit action: it prepares the secure transport, sends a password
 * reset, a registration or a sign-in depending on the form flags, and writes the outcome into
 * message. Cancellation is rethrown, and any other exception becomes the message text.
 */
package com.qualevel.neural.ui

import androidx.compose.runtime.MutableState
import com.qualevel.neural.data.ApiResult
import com.qualevel.neural.data.AuthRepository
import com.qualevel.neural.data.SettingsStore
import java.util.concurrent.CancellationException

internal suspend fun signInOrRegisterAction(
    settingsStore: SettingsStore,
    authRepository: AuthRepository,
    forgotPassword: MutableState<Boolean>,
    email: MutableState<String>,
    message: MutableState<String>,
    register: MutableState<Boolean>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    rememberLogin: MutableState<Boolean>,
    working: MutableState<Boolean>,
) {
    try {
        settingsStore.prepareSecureAccountTransport()
        // forgotPassword is checked before register, so if both are true only the reset request is
        // sent.
        when {
            forgotPassword.value -> {
                val result = authRepository.sendPasswordReset(email.value)
                showResult(message, result, "Password reset email sent.")
            }
            register.value -> {
                val result = authRepository.register(
                    email.value,
                    password.value,
                    displayName.value,
                    rememberLogin.value,
                )
                // No success text is passed here, so a successful registration or sign-in sets
                // message to an empty string and clears any earlier error.
                showResult(message, result)
            }
            else -> {
                val result = authRepository.signIn(
                    email.value,
                    password.value,
                    rememberLogin.value,
                )
                showResult(message, result)
            }
        }
    } catch (e: CancellationException) {
        // Let coroutine cancellation propagate instead of reporting it as a failure.
        throw e
    } catch (e: Exception) {
        message.value = e.message ?: "Atlas could not complete the account request. Please try again."
    } finally {
        // This function only lowers working once the request ends, whatever the outcome; it never
        // raises it.
        working.value = false
    }
}

// Writes the result into message, as AccountScreen's own showResult does.
private fun showResult(message: MutableState<String>, result: ApiResult, success: String = "") {
    // Because this when is used as an expression, it must cover every ApiResult case, so message
    // is always replaced.
    message.value = when (result) {
        is ApiResult.Success -> success
        is ApiResult.Error -> result.message
    }
}
