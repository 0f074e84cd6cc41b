/*
 * Holds a model's name, size in bytes and running flag as an immutable value.
 */
package com.qualevel.neural.data.server

data class ModelItem(val name: String, val sizeBytes: Long, val running: Boolean)
