/*
 * Holds whether an assessment exists, with an optional recommended model and creation time.
 */
package com.qualevel.neural.data.server

data class ModelAssessment(
    val available: Boolean,
    val recommendedModel: String?,
    val createdAt: Long?,
)
