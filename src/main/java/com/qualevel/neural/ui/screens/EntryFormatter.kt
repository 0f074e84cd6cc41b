/*
 * Formats one map entry as "key: value", shaped as a joinToString transform.
 */
package com.qualevel.neural.ui.screens

private object EntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(it: Map.Entry<String, String>): CharSequence {
        return it.key + ": " + it.value
    }
}
