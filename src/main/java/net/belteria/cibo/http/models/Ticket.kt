package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A filed trip as listed by MyTickets and returned by TicketDetails.
 */
@Serializable
data class Ticket(
    @SerialName("Id") val id: Long,
    @SerialName("TripId") val tripId: String? = null,
    @SerialName("Origin") val origin: String? = null,
    @SerialName("Departure") val departure: String? = null,
    @SerialName("Destination") val destination: String? = null,
    @SerialName("Arrival") val arrival: String? = null,
    @SerialName("Price") val price: Double = 0.0,
    @SerialName("Refund") val refund: Double = 0.0,
    @SerialName("OrderStatus") val orderStatus: Int = 0,
    @SerialName("NumAdults") val numAdults: Int = 0,
    @SerialName("NumChildren") val numChildren: Int = 0,
    @SerialName("NumBikes") val numBikes: Int = 0,
)
