package com.qualevel.neural.ui.components

/**
 * Closed set of states, so a `when` expression over it must cover all five.
 */
enum class AtlasStateKind { Loading, Empty, Offline, Error, Success }
