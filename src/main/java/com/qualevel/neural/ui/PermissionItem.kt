/*
 * Pairs a permission's title and description resources with callbacks that check and request it.
 */
package com.qualevel.neural.ui

internal data class PermissionItem(
    val titleRes: Int,
    val descRes: Int,
    val isGranted: () -> Boolean,
    val request: () -> Unit,
)
