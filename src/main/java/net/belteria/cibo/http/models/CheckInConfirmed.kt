/*
 * Serializable request body holding a trip id and a cancellation flag that defaults to false, with
 * a response type that has no properties.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object CheckInConfirmed {
    @Serializable
    data class Payload(
            @SerialName("TripId") val tripId: String,
            @SerialName("Cancellation") val cancellation: Boolean = false
    )

    @Serializable
    class Response
}
