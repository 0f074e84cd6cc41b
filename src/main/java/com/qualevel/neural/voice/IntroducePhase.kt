/*
 * Lists the stages of an introduce hand-off, from none to waiting for the guest.
 */
package com.qualevel.neural.voice

enum class IntroducePhase {
    NONE,
    NEED_RELATION,
    NEED_NAME,
    WAIT_GUEST,
    ;
}
