package net.belteria.cibo.util

import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Stop
import net.belteria.cibo.http.models.CheckOut

/**
 * The generator produces instances of [CheckOutData] based
 * on the trip data and the checkout response.
 */
interface CheckOutDataGenerator {

    /**
     * Generate the base representation of the current trip the
     * user completed.
     *
     * @param response the checkout response
     * @param tripId  the id of the completed trip
     */
    fun fromCheckOutResponse(
        response: CheckOut.Response,
        tripId: String,
        checkOutType: CheckOut.Payload.CheckOutType
    ): CheckOutData {
        val trip = response.trip
        // first() and last() throw NoSuchElementException when the trip has no legs. With a single
        // leg, both name the same leg.
        val firstLeg = trip.legs.first()
        val lastLeg = trip.legs.last()
        val origin = Stop(
            name = firstLeg.origin,
            globalId = firstLeg.originId
        )
        // The destination is set only when both its id and its name are present. Otherwise it
        // stays null rather than half-filled.
        val destination: Stop? = if (lastLeg.destinationId != null && lastLeg.destination != null) {
            Stop(
                name = lastLeg.destination,
                globalId = lastLeg.destinationId
            )
        } else null

        // A response without detailed pricing yields an empty discount list, never null.
        val discounts = response.detailedPricing?.discounts ?: listOf()

        return CheckOutData(
            isForcedCheckOut = checkOutType.isForcedCheckOut,
            tripId = tripId,
            ticketOrderId = response.ticketOrderId,
            origin = origin,
            destination = destination,
            checkInTime = firstLeg.departure,
            checkOutTime = lastLeg.arrival,
            price = trip.price,
            priceCap = trip.priceCap,
            refund = trip.refund,
            discounts = discounts
        )
    }

    /**
     * Default implementation of CheckOutDataGenerator using the
     * fields as they are provided by the API.
     */
    object Default : CheckOutDataGenerator

    /**
     * Implementation of CheckOutDataGenerator that takes the `price`
     * field from the `detailedPricing` object in the response.
     */
    object DetailedPricingAsPrice : CheckOutDataGenerator {
        override fun fromCheckOutResponse(
            response: CheckOut.Response,
            tripId: String,
            checkOutType: CheckOut.Payload.CheckOutType
        ): CheckOutData {
            // Only the price differs from the default mapping. A missing detailedPricing or price
            // becomes 0.0, not the trip price.
            val default = Default.fromCheckOutResponse(response, tripId, checkOutType)
            return default.copy(
                price = response.detailedPricing?.price ?: 0.0
            )
        }
    }
}
