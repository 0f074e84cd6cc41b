/*
 * Constant activity-state strings, so every caller compares against one spelling.
 */
package com.qualevel.neural.ui

object BrainActivity {
    const val IDLE = "idle"
    const val LISTENING = "listening"
    const val THINKING = "thinking"
    const val SPEAKING = "speaking"
}
