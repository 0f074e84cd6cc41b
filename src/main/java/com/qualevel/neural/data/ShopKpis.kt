package com.qualevel.neural.data

/** Month-to-date shop figures and goal progress. */
data class ShopKpis(
    val revenueMtd: Double,
    val profitMtd: Double,
    val ordersMtd: Int,
    val listingsLive: Int,
    val listingsReady: Int,
    val goalRevenuePct: Float,
    val goalProfitPct: Float,
)
