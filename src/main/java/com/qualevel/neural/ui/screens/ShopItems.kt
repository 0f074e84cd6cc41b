package com.qualevel.neural.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.qualevel.neural.data.ShopDashboard
import com.qualevel.neural.data.ShopListing
import com.qualevel.neural.ui.components.AtlasAction
import com.qualevel.neural.ui.components.AtlasActionComparison
import com.qualevel.neural.ui.components.AtlasCard
import com.qualevel.neural.ui.components.AtlasEmptyState
import com.qualevel.neural.ui.components.AtlasRow
import com.qualevel.neural.ui.components.AtlasSectionHeader
import com.qualevel.neural.ui.components.AtlasSectionTitle
import com.qualevel.neural.ui.components.AtlasStateKind
import com.qualevel.neural.ui.theme.atlasTextDim

@Composable
fun ShopHeaderItem(shop: ShopDashboard) {
    AtlasSectionHeader(shop.brand, "Connection: ${shop.connection} · data: ${shop.dataMode}")
}

/** Month-to-date figures; a figure the server did not send (NaN) shows as a dash. */
@Composable
fun ShopSummaryItem(shop: ShopDashboard) {
    val kpis = shop.kpis
    AtlasCard {
        AtlasSectionTitle("This month", "${kpis.ordersMtd} order(s) · ${kpis.listingsLive} live · ${kpis.listingsReady} ready")
        Text("Revenue ${money(kpis.revenueMtd)} · ${percent(kpis.goalRevenuePct)} of goal", style = MaterialTheme.typography.bodyLarge)
        Text("Estimated profit ${money(kpis.profitMtd)} · ${percent(kpis.goalProfitPct)} of goal", style = MaterialTheme.typography.bodyLarge)
    }
}

/** What the listings on the dashboard call for next. */
@Composable
fun ShopActionsItem(shop: ShopDashboard) {
    val failing = shop.listings.count { it.errors.isNotEmpty() }
    AtlasActionComparison(
        listOf(
            AtlasAction("publish", "Publish ready listings (${shop.kpis.listingsReady})"),
            AtlasAction("fix", "Fix listings that fail validation ($failing)"),
        ),
        "Atlas publishes from its local catalog; the shop is ${shop.connection}.",
    )
}

@Composable
fun NoListingsItem() {
    AtlasEmptyState("No listings", "The local catalog has no listings yet.")
}

@Composable
fun ShopListingItem(listing: ShopListing) {
    AtlasRow(
        listing.title,
        "${listing.state.replace('_', ' ')} · ${money(listing.price)} · score ${listing.score} · ${listing.dataSource}",
        if (listing.errors.isEmpty()) AtlasStateKind.Success else AtlasStateKind.Error,
    )
    listing.errors.forEach { Text(it, color = atlasTextDim, style = MaterialTheme.typography.bodySmall) }
}

private fun money(value: Double): String = if (value.isNaN()) "—" else "%.2f".format(value)

private fun percent(value: Float): String = if (value.isNaN()) "—" else "%.0f%%".format(value)
