package com.qualevel.neural.data.monitoring

/**
 * Read through ServerOverview.workoutRunning, which treats a missing status as not running.
 */
data class WorkoutStatus(
    val running: Boolean,
    val progress: Float,
)
