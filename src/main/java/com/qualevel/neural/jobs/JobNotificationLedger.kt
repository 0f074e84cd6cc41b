package com.qualevel.neural.jobs

import android.content.Context
import com.qualevel.neural.data.jobs.RunEvent

// Remembers, per durable run, the last event sequence already read, so that a run's end is
// notified once, across polls and app restarts.
class JobNotificationLedger(context: Context) {
    private val prefs = context.getSharedPreferences("atlas_job_notifications", Context.MODE_PRIVATE)

    fun cursor(jobId: String): Long = prefs.getLong(jobId, 0L)

    /** Moves the run's cursor past [events] and returns the terminal status events not seen before. */
    fun consume(jobId: String, events: List<RunEvent>): List<RunEvent> {
        val cursor = cursor(jobId)
        val fresh = events.filter { it.sequence > cursor }
        if (fresh.isEmpty()) return emptyList()
        prefs.edit().putLong(jobId, fresh.maxOf { it.sequence }).apply()
        return fresh.filter { it.type == "status" && it.payload.optString("to") in setOf("completed", "failed", "cancelled") }
    }
}
