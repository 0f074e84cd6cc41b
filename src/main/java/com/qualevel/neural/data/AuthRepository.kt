package com.qualevel.neural.data

/**
 * Whether [token], with an optional "Bearer " prefix, looks like a JWT:
 * exactly two dots and at least 120 characters.
 */
private fun isLikelySupabaseAccessToken(token: String): Boolean {
    val jwt = token.trim().removePrefix("Bearer ").trim()
    // The prefix match is case-sensitive, and the length excludes the removed prefix.
    val parts = jwt.count { it == '.' } == 2 && jwt.length >= 120
    return parts
}
