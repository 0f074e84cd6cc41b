/*
 * Sets whether backups run automatically: either off or on Wi-Fi while charging.
 */
package com.qualevel.neural.backup

enum class BackupAutomaticMode { OFF, WIFI_CHARGING }
