/*
 * Holds one product's paywall offer: display text, prices, free and promotion periods, altId and
 * modality.
 */
package com.quamevan.authnossa.model

data class DataSubscribe(
    val displayName: String,
    val description: String,
    val firstMonthPrice: Double,
    val priceFrom: Double,
    val priceTo: Double,
    val daysFreePeriod: Int,
    val promotionPeriod: Int,
    val altId: Int,
    val modality: Modality
)
