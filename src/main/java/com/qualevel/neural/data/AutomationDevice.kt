package com.qualevel.neural.data

/** An automation device and its capabilities. */
data class AutomationDevice(
    val id: String,
    val name: String,
    val deviceClass: String,
    val capabilities: List<AutomationCapability>,
    val readOnly: Boolean,
    val sensitive: Boolean,
)
