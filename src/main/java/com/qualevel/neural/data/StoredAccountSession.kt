package com.qualevel.neural.data

import org.json.JSONObject

/** The account session that AuthRepository keeps in the settings; expiresAt is in epoch seconds. */
data class StoredAccountSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long,
    val userId: String,
    val email: String,
    val role: String,
    val personLinked: Boolean,
) {
    fun toJson(): String = JSONObject()
        .put("access_token", accessToken)
        .put("refresh_token", refreshToken)
        .put("expires_at", expiresAt)
        .put("user_id", userId)
        .put("email", email)
        .put("role", role)
        .put("person_linked", personLinked)
        .toString()

    companion object {
        /** Null for a blank or unreadable value, or one without tokens and user id. */
        fun parse(raw: String?): StoredAccountSession? {
            val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return null
            val session = StoredAccountSession(
                accessToken = json.optString("access_token"),
                refreshToken = json.optString("refresh_token"),
                expiresAt = json.optLong("expires_at"),
                userId = json.optString("user_id"),
                email = json.optString("email"),
                role = json.optString("role", "basic"),
                personLinked = json.optBoolean("person_linked"),
            )
            if (session.accessToken.isBlank() || session.refreshToken.isBlank() || session.userId.isBlank()) {
                return null
            }
            return session
        }
    }
}
