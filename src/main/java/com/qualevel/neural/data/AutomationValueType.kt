/*
 * Maps wire-format type names to enum constants, with NONE as the fallback.
 */
package com.qualevel.neural.data

enum class AutomationValueType(val wireName: String) {
    NONE("none"),
    BOOLEAN("boolean"),
    NUMBER("number"),
    STRING("string"),
    ENUM("enum");

    companion object {
        /**
         * The match is exact and case-sensitive, so "Boolean" or any unknown name yields NONE
         * rather than failing.
         */
        fun fromWire(value: String): AutomationValueType =
            entries.firstOrNull { it.wireName == value } ?: NONE
    }
}
