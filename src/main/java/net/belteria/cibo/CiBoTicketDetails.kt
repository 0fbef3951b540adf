package net.belteria.cibo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The details of a check-in/be-out ticket order, as the backend sends them.
 */
@Serializable
data class CiBoTicketDetails(
    @SerialName("Id") val id: Long,
    @SerialName("TripId") val tripId: String? = null,
    @SerialName("Origin") val origin: String? = null,
    @SerialName("Departure") val departure: String? = null,
    @SerialName("Destination") val destination: String? = null,
    @SerialName("Arrival") val arrival: String? = null,
    @SerialName("Price") val price: Double = 0.0,
    @SerialName("PriceCap") val priceCap: Double = 0.0,
    @SerialName("Refund") val refund: Double = 0.0
)
