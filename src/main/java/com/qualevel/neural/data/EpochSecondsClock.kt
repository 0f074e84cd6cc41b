package com.qualevel.neural.data

private object EpochSecondsClock : () -> Long {
    /**
     * Integer division truncates, so 1999 ms becomes 1 s.
     */
    override fun invoke(): Long = System.currentTimeMillis() / 1000
}
