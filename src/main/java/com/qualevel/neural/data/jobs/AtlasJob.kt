/*
 * Holds one job row as parsed by JobJson; isDurableRun is true only for kind durable_run, which
 * detail always sets.
 */
package com.qualevel.neural.data.jobs

data class AtlasJob(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val domain: String,
    val progress: Float,
    val version: Int,
    val scheduledFor: Double?,
    val cancellable: Boolean,
    val retryable: Boolean,
    val artifactCount: Int,
    val latestEventSequence: Long,
) {
    val isDurableRun: Boolean get() = kind == "durable_run"
}
