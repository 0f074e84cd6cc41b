package com.qualevel.neural.data

/**
 * For account a1, "theme" and "a1:theme" match, but "a2:theme" does not.
 */
internal fun legacyKeyFilter(accountId: String): (String) -> Boolean = {
    // Matches plain legacy keys (no ":"), or keys owned by this exact
    // account. Leaves any other account's namespaced keys untouched.
    it.startsWith("$accountId:") || !it.contains(":")
}
