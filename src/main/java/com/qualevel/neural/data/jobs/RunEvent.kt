/*
 * Holds one run event: sequence number, type tag, JSON payload and timestamp.
 */
package com.qualevel.neural.data.jobs

import org.json.JSONObject

data class RunEvent(
    val id: String,
    val sequence: Long,
    val type: String,
    val payload: JSONObject,
    val createdAt: Double,
)
