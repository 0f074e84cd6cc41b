/*
 * Holds one generation record's id, pack, state and error as plain strings.
 */
package com.qualevel.neural.data

data class ShopGeneration(
    val id: String,
    val pack: String,
    val state: String,
    val error: String,
)
