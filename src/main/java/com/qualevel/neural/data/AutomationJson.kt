/*
 * Turns automation service JSON into the app's data classes, using only the given object and no
 * other state. Each list decoder takes a required top-level array, throwing JSONException if it is
 * absent, and maps its entries in order. Required fields use get* calls and throw when missing.
 * Optional fields fall back to defaults, and several of those defaults are the restrictive choice,
 * such as read-only.
 */
package com.qualevel.neural.data

import org.json.JSONObject

/**
 * Decoder for automation JSON responses. Pure functions over [JSONObject].
 */
object AutomationJson {
    /**
     * A missing mode counts as read-only, so readOnly is false only when mode is present and is
     * something other than "read_only". An absent requires_admin_setup or local_only counts as
     * true.
     */
    fun status(root: JSONObject) = AutomationStatus(
        enabled = root.optBoolean("enabled"),
        readOnly = root.optString("mode", "read_only") == "read_only",
        configuredDevices = root.optInt("configured_entities"),
        externalServiceInstalled = root.optBoolean("external_service_installed"),
        requiresAdminSetup = root.optBoolean("requires_admin_setup", true),
        localOnly = root.optBoolean("local_only", true),
        manifestId = root.optString("manifest_id"),
        manifestStatus = root.optString("manifest_status", "unknown"),
        actionsAllowed = root.optBoolean("actions_allowed"),
    )

    fun devices(root: JSONObject): List<AutomationDevice> {
        val devices = root.getJSONArray("devices")
        return (0 until devices.length()).map { d ->
            val device = devices.getJSONObject(d)
            // Without a capabilities array the length falls back to 0, so the range is empty and
            // the !! inside the lambda is never reached on null.
            val capabilities = device.optJSONArray("capabilities")
            AutomationDevice(
                id = device.getString("id"),
                name = device.getString("name"),
                deviceClass = device.optString("type", "unknown"),
                capabilities = (0 until (capabilities?.length() ?: 0)).map { c ->
                    val cap = capabilities!!.getJSONObject(c)
                    val choices = cap.optJSONArray("choices")
                    // optDouble returns NaN for an absent or non-numeric bound, which becomes
                    // null. A max_length that is missing, 0 or negative also becomes null, so 0
                    // can never be stored as a limit.
                    AutomationCapability(
                        action = cap.getString("action"),
                        valueType = AutomationValueType.fromWire(cap.optString("value_type", "none")),
                        minimum = cap.optDouble("minimum").takeIf { !it.isNaN() },
                        maximum = cap.optDouble("maximum").takeIf { !it.isNaN() },
                        choices = (0 until (choices?.length() ?: 0)).map { choices!!.getString(it) },
                        maxLength = cap.optInt("max_length").takeIf { it > 0 },
                    )
                },
                readOnly = device.optBoolean("read_only", true),
                sensitive = device.optBoolean("sensitive"),
            )
        }
    }

    fun states(root: JSONObject): List<AutomationState> {
        val states = root.getJSONArray("states")
        return (0 until states.length()).map { s ->
            val state = states.getJSONObject(s)
            // An entity with no state object gets an empty values map. Each value is stringified,
            // so a nested object becomes JSON text and a JSON null becomes "null".
            val attributes = state.optJSONObject("state") ?: JSONObject()
            // A missing updated_at decodes as NaN rather than null or 0.
            AutomationState(
                entityId = state.getString("entity_id"),
                values = attributes.keys().asSequence().associateWith { key -> attributes.opt(key).toString() },
                updatedAt = state.optDouble("updated_at"),
            )
        }
    }

    /**
     * Decode an approval response into an [AutomationProposal]; a JSON null
     * `value` becomes `null`.
     */
    fun proposal(root: JSONObject) = AutomationProposal(
        approvalId = root.getString("approval_id"),
        actionHash = root.getString("action_hash"),
        entityId = root.getString("entity_id"),
        entityName = root.getString("entity_name"),
        action = root.getString("action"),
        value = root.opt("value")?.takeIf { it != JSONObject.NULL }?.toString(),
        sensitive = root.optBoolean("sensitive"),
        expiresAt = root.getDouble("expires_at"),
    )

    fun audit(root: JSONObject): List<AutomationAuditEvent> {
        val events = root.getJSONArray("events")
        return (0 until events.length()).map { i ->
            val event = events.getJSONObject(i)
            // A missing ts decodes as NaN, and a blank or null entity_id or action becomes null.
            AutomationAuditEvent(
                timestamp = event.optDouble("ts"),
                event = event.getString("event"),
                entityId = event.optString("entity_id").takeIf { it.isNotBlank() && !event.isNull("entity_id") },
                action = event.optString("action").takeIf { it.isNotBlank() && !event.isNull("action") },
            )
        }
    }
}
