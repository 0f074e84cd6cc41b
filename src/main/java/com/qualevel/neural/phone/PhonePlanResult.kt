/*
 * Bundles a reply, the actions run and whether eye state changed.
 */
package com.qualevel.neural.phone

data class PhonePlanResult(
    val reply: String,
    val actionsRun: List<String>,
    val eyesChanged: Boolean = false,
)
