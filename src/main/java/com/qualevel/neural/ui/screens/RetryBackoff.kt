/*
 * Gives a retry delay that doubles from 1.5 s and is capped at 30 s, so attempt 3 gives 6000 ms.
 */
package com.qualevel.neural.ui.screens

import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

object RetryBackoff {
    fun delayMillis(attempt: Int): Long =
        if (attempt <= 0) 1_500L else (1_500L shl (attempt - 1).coerceIn(0, 5)).coerceAtMost(30_000L)
}
