/*
 * Turns JSON response bodies into ServerOverview and GpuStatus values, and runCatching turns any
 * thrown exception into a failed Result. Both entry points share parseHardware, which fills in
 * defaults for missing fields and clamps numbers into range.
 */
package com.qualevel.neural.data.monitoring

import com.qualevel.neural.data.server.ServerManagementJson
import org.json.JSONObject

object MonitoringParser {

    /**
     * Missing fields fall back to defaults. An overall_progress of 1.4 becomes 1.0, and -0.2
     * becomes 0.0. gpu stays null when neither hardware location is present.
     */
    fun parseOverview(body: String, receivedAtMillis: Long): Result<ServerOverview> = runCatching {
        val root = JSONObject(body)
        // Hardware may be top-level or nested under "gpu".
        val hardware = root.optJSONObject("gpu_hardware")
            ?: root.optJSONObject("gpu")?.optJSONObject("hardware")

        ServerOverview(
            phase = root.optString("phase", "idle"),
            phaseLabel = root.optString("phase_label", "Server"),
            host = root.optString("host", "Atlas"),
            overallProgress = root.optDouble("overall_progress", 0.0).toFloat().coerceIn(0f, 1f),
            gpu = hardware?.let { parseHardware(it) },
            serverManagement = ServerManagementJson.serverManagement(root),
            receivedAtMillis = receivedAtMillis,
            raw = root,
        )
    }

    fun parseGpu(body: String): Result<GpuStatus> = runCatching {
        val root = JSONObject(body)
        // Accepts either a wrapper with a hardware object or the hardware object itself at the
        // root.
        parseHardware(root.optJSONObject("hardware") ?: root)
    }

    private fun parseHardware(hardware: JSONObject): GpuStatus {
        // A missing workout object yields running=false and progress 0.
        val workout = hardware.optJSONObject("workout") ?: JSONObject()
        return GpuStatus(
            name = hardware.optString("name", "GPU"),
            busyPercent = hardware.optInt("busy_percent", 0).coerceIn(0, 100),
            vramPercent = hardware.optDouble("vram_percent", 0.0).toFloat().coerceIn(0f, 100f),
            workout = WorkoutStatus(
                running = workout.optBoolean("running", false),
                progress = workout.optDouble("progress", 0.0).toFloat().coerceIn(0f, 1f),
            ),
            // Copy so the stored JSON is independent of the parsed source object.
            rawHardware = JSONObject(hardware.toString()),
        )
    }
}
