/*
 * Holds one build activity entry as a timestamp string and text.
 */
package com.qualevel.neural.build

data class BuildActivityLine(
    val ts: String = "",
    val text: String = "",
)
