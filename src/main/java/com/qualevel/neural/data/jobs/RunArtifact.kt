/*
 * One artifact of a run, with content kept as the untyped JSON value.
 */
package com.qualevel.neural.data.jobs

data class RunArtifact(
    val id: String,
    val name: String,
    val mediaType: String,
    val sizeBytes: Int,
    val content: Any?,
)
