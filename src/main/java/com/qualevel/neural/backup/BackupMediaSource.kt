/*
 * Holds a media URL together with the request headers that go with it.
 */
package com.qualevel.neural.backup

data class BackupMediaSource(val url: String, val headers: Map<String, String>)
