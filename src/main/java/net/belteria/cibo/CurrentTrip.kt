package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.cibo.http.models.CheckIn

/**
 * The trip of the current check-in: request and answer, the token it was made with and, once a
 * check-out has started, its record.
 */
@Serializable
data class CurrentTrip(
    val checkInPayload: CheckIn.Payload,
    val response: CheckIn.Response,
    val token: String?,
    val checkOutInfo: CheckOutInfo? = null
) {
    val ticket: Ticket
        get() = Ticket.fromCheckInResponse(response)

    val checkInStop: Stop
        get() = CheckInData.fromCheckInPayload(checkInPayload).stop
}
