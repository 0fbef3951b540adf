/*
 * Holds one of the user's past trips as the ticket queries return it.
 */
package net.belteria.cibo

import net.belteria.cibo.http.models.Ticket as TicketResponse

/**
 * A filed trip of the user.
 */
data class MyTicket(
    val id: Long,
    val tripId: String?,
    val origin: String?,
    val departure: String?,
    val destination: String?,
    val arrival: String?,
    val price: Double,
    val refund: Double,
    val orderStatus: Int,
    val numAdults: Int,
    val numChildren: Int,
    val numBikes: Int
) {
    companion object {
        /**
         * Copies every field unchanged, nulls included. The HTTP model is imported as
         * TicketResponse to keep it apart from the SDK's own Ticket.
         */
        internal fun fromRequestData(ticket: TicketResponse): MyTicket = MyTicket(
            id = ticket.id,
            tripId = ticket.tripId,
            origin = ticket.origin,
            departure = ticket.departure,
            destination = ticket.destination,
            arrival = ticket.arrival,
            price = ticket.price,
            refund = ticket.refund,
            orderStatus = ticket.orderStatus,
            numAdults = ticket.numAdults,
            numChildren = ticket.numChildren,
            numBikes = ticket.numBikes
        )
    }
}
