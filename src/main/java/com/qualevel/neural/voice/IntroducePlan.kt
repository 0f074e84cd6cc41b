/*
 * Holds the result of IntroduceFlow.detect, with every field defaulting to null or false.
 */
package com.qualevel.neural.voice

data class IntroducePlan(
    val relation: String? = null,
    val guestName: String? = null,
    val wantsIntroduce: Boolean = false,
)
