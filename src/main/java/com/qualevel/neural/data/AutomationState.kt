/*
 * Pairs an entity id with a string-to-string value map and a numeric timestamp.
 */
package com.qualevel.neural.data

data class AutomationState(
    val entityId: String,
    val values: Map<String, String>,
    val updatedAt: Double,
)
