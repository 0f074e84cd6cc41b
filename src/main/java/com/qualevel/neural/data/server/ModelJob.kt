/*
 * Holds one job's id, model name, status text, float progress and detail text.
 */
package com.qualevel.neural.data.server

data class ModelJob(val id: String, val model: String, val status: String, val progress: Float, val detail: String)
