package com.qualevel.neural.data

/** One Atlas server endpoint as stored in the settings. */
data class ServerConnection(val host: String, val port: Int, val https: Boolean)
