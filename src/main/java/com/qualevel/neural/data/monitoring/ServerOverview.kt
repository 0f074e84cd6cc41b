/*
 * Holds a snapshot of server state: phase, host, progress, optional GPU status, management status
 * and the raw JSON it was built from. withGpu returns a copy with new GPU data and timestamp,
 * leaving this instance untouched.
 */
package com.qualevel.neural.data.monitoring

import com.qualevel.neural.data.server.ServerManagementStatus
import org.json.JSONObject

data class ServerOverview(
    val phase: String,
    val phaseLabel: String,
    val host: String,
    val overallProgress: Float,
    val gpu: GpuStatus?,
    val serverManagement: ServerManagementStatus,
    val receivedAtMillis: Long,
    internal val raw: JSONObject,
) {
    /**
     * False when gpu or its workout is missing, because a null result never equals true.
     */
    val workoutRunning: Boolean get() = gpu?.workout?.running == true

    // Replaces the GPU status and mirrors its hardware data into a copy of the raw JSON.
    fun withGpu(status: GpuStatus, receivedAtMillis: Long): ServerOverview {
        // Parsing the string form builds a separate JSONObject, so the edits below never reach the
        // original raw object.
        val updatedRaw = JSONObject(raw.toString()).apply {
            // Replacing the whole gpu key drops any other fields it held, leaving only hardware.
            put("gpu", JSONObject().put("hardware", JSONObject(status.rawHardware.toString())))
            put("gpu_hardware", JSONObject(status.rawHardware.toString()))
        }
        return copy(gpu = status, receivedAtMillis = receivedAtMillis, raw = updatedRaw)
    }
}
