package com.qualevel.neural.data

/**
 * Typed result of an API call: either a value or an error message with a code.
 */
sealed class TypedApiResult<out T> {
    data class Success<T>(val value: T) : TypedApiResult<T>()
    /**
     * Typed as Nothing so one Error fits any T; -1 means no code given.
     */
    data class Error(val message: String, val code: Int = -1) : TypedApiResult<Nothing>()

    /** Runs onSuccess with the value, or onFailure with the error. */
    fun use(onSuccess: (T) -> Unit, onFailure: (Error) -> Unit) =
        when (this) {
            is Success -> onSuccess(value)
            is Error -> onFailure(this)
        }
}
