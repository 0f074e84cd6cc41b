/*
 * Groups model entries, model jobs and a free-space byte count into one immutable value.
 */
package com.qualevel.neural.data.server

data class ModelInventory(val models: List<ModelItem>, val jobs: List<ModelJob>, val freeBytes: Long)
