/*
 * Holds one parsed GPU snapshot: name, clamped usage percentages, workout state and raw hardware
 * JSON.
 */
package com.qualevel.neural.data.monitoring

import org.json.JSONObject

data class GpuStatus(
    val name: String,
    val busyPercent: Int,
    val vramPercent: Float,
    val workout: WorkoutStatus,
    internal val rawHardware: JSONObject,
)
