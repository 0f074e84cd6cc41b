/*
 * Pairs a title with a URL, both required and non-null.
 */
package com.qualevel.neural.data

data class ChatSource(
    val title: String,
    val url: String,
)
