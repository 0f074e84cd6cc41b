/*
 * Holds process-wide volatile lock flags that capability checks read; until ready is set,
 * capabilities stay denied whatever locked says.
 */
package com.qualevel.neural.data

object InstallationLockGuard {
    @Volatile
    var locked: Boolean = false
        internal set

    @Volatile
    var ready: Boolean = false
        internal set

    fun setLocked(value: Boolean) {
        locked = value
    }

    fun setReady(value: Boolean) {
        ready = value
    }

    val deniesCapabilities: Boolean
        get() = !ready || locked
}
