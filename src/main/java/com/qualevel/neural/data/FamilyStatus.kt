/*
 * Pairs a recognized person with the full people list; proofState defaults to "unknown".
 */
package com.qualevel.neural.data

data class FamilyStatus(
    val recognizedPerson: FamilyPerson,
    val people: List<FamilyPerson>,
    val proofState: String = "unknown",
    val guidance: String = "",
)
