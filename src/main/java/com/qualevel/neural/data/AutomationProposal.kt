/*
 * Holds one proposed action on an entity, with approval and hash identifiers, optional value and
 * expiry.
 */
package com.qualevel.neural.data

data class AutomationProposal(
    val approvalId: String,
    val actionHash: String,
    val entityId: String,
    val entityName: String,
    val action: String,
    val value: String?,
    val sensitive: Boolean,
    val expiresAt: Double,
)
