package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object BestPrice {
    /**
     * The period, as ISO 8601 dates.
     */
    @Serializable
    data class Payload(
        @SerialName("From") val from: String,
        @SerialName("To") val to: String,
    )

    @Serializable
    data class Response(
        @SerialName("BestPriceResult") val bestPriceResult: List<Day>? = null,
    )

    /**
     * One travel day of the period: the price of its trips and the best (capped) price charged.
     */
    @Serializable
    data class Day(
        @SerialName("Date") val date: String,
        @SerialName("Trips") val trips: Int,
        @SerialName("Price") val price: Double,
        @SerialName("BestPrice") val bestPrice: Double,
    )
}
