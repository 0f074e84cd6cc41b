/*
 * Represents a monitoring outcome as either a typed value or an error message, whose code defaults
 * to -1.
 */
package com.qualevel.neural.data.monitoring

sealed interface MonitoringResult<out T> {
    data class Success<T>(val value: T) : MonitoringResult<T>
    data class Error(val message: String, val code: Int = -1) : MonitoringResult<Nothing>
}
