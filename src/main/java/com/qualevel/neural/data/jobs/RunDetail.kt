/*
 * Groups a durable run's job row with its events and artifacts.
 */
package com.qualevel.neural.data.jobs

data class RunDetail(
    val job: AtlasJob,
    val events: List<RunEvent>,
    val artifacts: List<RunArtifact>,
)
