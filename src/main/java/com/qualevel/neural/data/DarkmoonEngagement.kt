/*
 * Parses engagement records from the engine's JSON: listFrom reads the "engagements" array and
 * passes each object to from, which maps the snake_case keys onto the fields and copies the
 * scope_hosts array into a list.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * One engagement for the client [clientId], with its [packageId], [profile] and [status],
 * the [quoteAmount] in [quoteCurrency] (ZAR when absent), whether consent was attested,
 * and the [scopeHosts] in scope.
 */
data class DarkmoonEngagement(
    val id: String,
    val clientId: String,
    val title: String,
    val status: String,
    val packageId: String,
    val profile: String,
    val quoteAmount: Double,
    val quoteCurrency: String,
    val consentAttested: Boolean,
    val scopeHosts: List<String>,
) {
    companion object {
        fun from(json: JSONObject): DarkmoonEngagement {
            // A missing scope_hosts array gives an empty scopeHosts list.
            val hosts = json.optJSONArray("scope_hosts") ?: JSONArray()
            // Absent keys give empty strings and false, and an absent or non-numeric quote_amount
            // becomes NaN rather than zero; only quote_currency has an explicit fallback.
            return DarkmoonEngagement(
                id = json.optString("id"),
                clientId = json.optString("client_id"),
                title = json.optString("title"),
                status = json.optString("status"),
                packageId = json.optString("package_id"),
                profile = json.optString("profile"),
                quoteAmount = json.optDouble("quote_amount"),
                quoteCurrency = json.optString("quote_currency", "ZAR"),
                consentAttested = json.optBoolean("consent_attested"),
                scopeHosts = (0 until hosts.length()).map { hosts.optString(it) },
            )
        }

        fun listFrom(json: JSONObject): List<DarkmoonEngagement> {
            val arr = json.optJSONArray("engagements") ?: JSONArray()
            // getJSONObject throws on any non-object element, so one bad entry fails the whole
            // list.
            return (0 until arr.length()).map { from(arr.getJSONObject(it)) }
        }
    }
}
