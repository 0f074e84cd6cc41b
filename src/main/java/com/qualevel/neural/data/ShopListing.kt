package com.qualevel.neural.data

/** One shop listing with its validation score and errors. */
data class ShopListing(
    val id: String,
    val title: String,
    val state: String,
    val price: Double,
    val score: Int,
    val errors: List<String>,
    val previewUrl: String,
    val dataSource: String,
)
