/*
 * Parsed shop summary with brand, connection and mode labels, KPI figures and listings.
 */
package com.qualevel.neural.data

data class ShopDashboard(
    val brand: String,
    val connection: String,
    val dataMode: String,
    val kpis: ShopKpis,
    val listings: List<ShopListing>,
)
