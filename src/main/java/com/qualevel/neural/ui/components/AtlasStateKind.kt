package com.qualevel.neural.ui.components

/**
 * Closed set of states, so a `when` expression over it must cover all four.
 */
enum class AtlasStateKind { Loading, Empty, Offline, Error }
