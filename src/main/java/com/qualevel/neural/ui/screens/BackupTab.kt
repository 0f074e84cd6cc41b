/*
 * Names the three tabs a backup screen can switch between.
 */
package com.qualevel.neural.ui.screens

internal enum class BackupTab { LIBRARY, ACTIVITY, SETTINGS }
