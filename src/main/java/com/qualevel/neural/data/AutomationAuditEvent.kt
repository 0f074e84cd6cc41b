package com.qualevel.neural.data

/** A recorded automation event. */
data class AutomationAuditEvent(val timestamp: Double, val event: String, val entityId: String?, val action: String?)
