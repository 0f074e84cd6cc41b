/*
 * Describes one person with names, relation, capability strings and a count of voice profiles.
 */
package com.qualevel.neural.data

data class FamilyPerson(
    val id: String,
    val displayName: String,
    val relation: String,
    val spokenName: String,
    val capabilities: Set<String>,
    val voiceProfiles: Int,
)
