package net.belteria.cibo

import net.belteria.cibo.http.models.BestPrice

/**
 * One travel day: the price of its trips and the best price charged for it.
 */
data class BestPriceResult(val date: String, val trips: Int, val price: Double, val bestPrice: Double) {
    companion object {
        internal fun fromResponse(day: BestPrice.Day): BestPriceResult? =
            BestPriceResult(date = day.date, trips = day.trips, price = day.price, bestPrice = day.bestPrice)
    }
}
