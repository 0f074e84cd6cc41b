/*
 * Tabs of the server screen, each carrying its display label.
 */
package com.qualevel.neural.ui.screens

enum class ServerTab(val label: String) {
    Overview("Overview"),
    Jobs("Jobs"),
    Agents("Agents"),
    Services("Services"),
    Brain("Brain"),
}
