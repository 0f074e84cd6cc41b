package com.qualevel.neural.data

/** Current account state. */
sealed interface AccountState {
    data object Restoring : AccountState

    data class SignedOut(val message: String = "") : AccountState

    data class AwaitingConfirmation(val email: String) : AccountState

    data class SignedIn(
        val userId: String,
        val email: String,
        val role: String,
        val personLinked: Boolean,
    ) : AccountState {
        /**
         * Only the exact lowercase "owner" role counts.
         */
        val isOwner: Boolean get() = role == "owner"
    }
}
