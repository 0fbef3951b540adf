/*
 * Request and response bodies for checking out. The payload names the trip and the stop left, and
 * says how the check-out came about through CheckOutType, which goes over the wire as its integer
 * via the private serializer. The response returns the ticket order with the trip's legs, price,
 * price cap and refund, plus optional pricing details.
 */
package net.belteria.cibo.http.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime

/**
 * Groups the check-out Payload and Response under CheckOut.
 */
object CheckOut {
    /**
     * Unlike the check-in payload, CommonOptions defaults to an empty list, not null.
     */
    @Serializable
    data class Payload(
        @SerialName("StopName") val stopName: String,
        @SerialName("StopId") val stopId: String,
        @SerialName("Coord") val coord: List<Coordinate>,
        @SerialName("TripId") val tripId: String,
        @SerialName("Commitdate") val commitdate: DateTime,
        @SerialName("CheckOutType") val checkOutType: CheckOutType,
        @SerialName("JP") val jp: JourneyPlanner,
        @SerialName("CommonOptions") val commonOptions: List<CommonOption> = emptyList(),
    ) {

        /**
         * How the check-out came about; sent as [value]. The user picks a stop from the list, types
         * one, or answers a notification; the supervisor suggests a check-out or forces one.
         */
        @Serializable(with = CheckOutTypeSerializer::class)
        enum class CheckOutType(val value: Int, val isForcedCheckOut: Boolean) {
            /**
             * Each entry's first number is the integer written to CheckOutType; the numbers must
             * stay unique, because decoding matches on them.
             */
            SelectedStopList(0, false),
            NameInput(1, false),
            Notification(2, false),
            BeOutSuggestion(3, false),
            /**
             * The only entry whose isForcedCheckOut is true.
             */
            BeOut(4, true);
        }

        /**
         * Encoded by its constant name, so JP is sent as the string "JourneyPlannerResult".
         */
        @Serializable
        enum class JourneyPlanner {
            JourneyPlannerResult
        }

        /**
         * Maps each CheckOutType to and from its value, replacing the default encoding by name.
         */
        private class CheckOutTypeSerializer : KSerializer<CheckOutType> {

            /**
             * Declared as a primitive INT so formats write a plain number.
             */
            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("CheckOutType", PrimitiveKind.INT)

            override fun deserialize(decoder: Decoder): CheckOutType {
                val intValue = Int.serializer().deserialize(decoder)
                // An integer with no matching entry, such as 5, makes first throw
                // NoSuchElementException, and decoding fails.
                return CheckOutType.entries.first { it.value == intValue }
            }

            override fun serialize(encoder: Encoder, value: CheckOutType) {
                // For example, BeOutSuggestion is written as 3.
                Int.serializer().serialize(encoder, value.value)
            }
        }
    }

    /**
     * TicketOrderId and Trip must be present; DetailedPricing may be absent.
     */
    @Serializable
    data class Response(
        @SerialName("TicketOrderId") val ticketOrderId: Long,
        @SerialName("Trip") val trip: Trip,
        @SerialName("DetailedPricing") val detailedPricing: DetailedPricing? = null,
    ) {
        /**
         * Refund falls back to 0.0 when the key is missing.
         */
        @Serializable
        data class Trip(
            @SerialName("Legs") val legs: List<Leg>,
            @SerialName("Price") val price: Double,
            @SerialName("PriceCap") val priceCap: Double,
            @SerialName("Refund") val refund: Double = 0.0,
        )

        /**
         * Departure and arrival are ISO 8601 times.
         */
        @Serializable
        data class Leg(
            @SerialName("Origin") val origin: String,
            @SerialName("OriginId") val originId: String,
            @SerialName("Destination") val destination: String? = null,
            @SerialName("DestinationId") val destinationId: String? = null,
            @SerialName("Departure") val departure: String? = null,
            @SerialName("Arrival") val arrival: String? = null,
        )

        /**
         * Both fields are optional, so an empty object decodes.
         */
        @Serializable
        data class DetailedPricing(
            @SerialName("Price") val price: Double? = null,
            @SerialName("Discounts") val discounts: List<String>? = null,
        )
    }
}
