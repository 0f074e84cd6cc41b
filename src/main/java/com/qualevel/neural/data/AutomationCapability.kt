package com.qualevel.neural.data

/** A typed action an automation device supports, with optional value bounds. */
data class AutomationCapability(
    val action: String,
    val valueType: AutomationValueType,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val choices: List<String> = emptyList(),
    val maxLength: Int? = null,
)
