/*
 * Builds a ShopDashboard from JSON without throwing on missing fields: absent nested objects and
 * arrays become empty ones, absent scalars take defaults, and listing parses each listing.
 */
package com.qualevel.neural.data

import org.json.JSONArray
import org.json.JSONObject

object ShopJson {
    fun dashboard(root: JSONObject): ShopDashboard {
        // Missing numeric KPIs read as NaN from optDouble, which stays NaN after toFloat for the
        // goal percentages, and as 0 from optInt.
        val kpis = root.optJSONObject("kpis") ?: JSONObject()
        val listings = root.optJSONArray("listings") ?: JSONArray()
        // Entries that are not JSON objects are dropped, so one bad item leaves the other listings
        // intact.
        return ShopDashboard(
            brand = root.optString("brand", "Atlas Shop"),
            connection = root.optString("connection", "disconnected"),
            dataMode = root.optString("mode", "local"),
            kpis = ShopKpis(
                revenueMtd = kpis.optDouble("revenue_mtd"),
                profitMtd = kpis.optDouble("profit_est_mtd"),
                ordersMtd = kpis.optInt("orders_mtd"),
                listingsLive = kpis.optInt("listings_live"),
                listingsReady = kpis.optInt("listings_ready"),
                goalRevenuePct = kpis.optDouble("goal_revenue_pct").toFloat(),
                goalProfitPct = kpis.optDouble("goal_profit_pct").toFloat(),
            ),
            listings = (0 until listings.length()).mapNotNull { i -> listings.optJSONObject(i)?.let(::listing) },
        )
    }

    /**
     * A missing validation object gives score 0 and no errors; a missing price is NaN, and a
     * missing id or preview_url is an empty string.
     */
    private fun listing(json: JSONObject): ShopListing {
        val validation = json.optJSONObject("validation") ?: JSONObject()
        val errors = validation.optJSONArray("errors") ?: JSONArray()
        return ShopListing(
            id = json.optString("id"),
            title = json.optString("title", "Untitled listing"),
            state = json.optString("state", "needs_work"),
            price = json.optDouble("price"),
            score = validation.optInt("score"),
            errors = (0 until errors.length()).map { idx -> errors.optString(idx) },
            previewUrl = json.optString("preview_url"),
            dataSource = json.optString("data_source", "local"),
        )
    }
}
