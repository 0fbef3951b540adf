/*
 * Defines kotlinx.serialization models for order-window data keyed by capitalised names: a
 * Response wraps a list of OrderWindow records, and a Payload carries optional type, id and days
 * fields. The Payload type travels as an integer ordinal through a private serializer, so both
 * encoding and decoding depend on the enum's declaration order.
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

object OrderWindow {
    @Serializable
    data class OrderWindow(
        @SerialName("Id")
        val id: Long,
        @SerialName("Start")
        val start: String,
        @SerialName("Days")
        val days: Int,
        @SerialName("Active")
        val active: Boolean,
    )

    @Serializable
    data class Payload(
        @SerialName("OrderWindowType")
        @Serializable(with = OrderWindowTypeSerializer::class)
        val type: OrderWindowType? = null,
        @SerialName("Id")
        val id: Int? = null,
        @SerialName("Days")
        val days: Int? = null
    ) {

        /**
         * Declaration order is the wire format: First is 0 and Next is 4, so reordering or
         * inserting entries changes what every integer means.
         */
        enum class OrderWindowType {
            First,
            Last,
            All,
            Previous,
            Next,
            Unknown; // fallback for unrecognised ordinals
        }

        private class OrderWindowTypeSerializer :
            KSerializer<OrderWindowType> {

            override val descriptor: SerialDescriptor =
                PrimitiveSerialDescriptor("OrderWindowType", PrimitiveKind.INT)

            override fun deserialize(decoder: Decoder): OrderWindowType {
                val intValue = Int.serializer().deserialize(decoder)
                // Any integer with no matching ordinal, such as 7 or -1, decodes as Unknown
                // instead of raising an error.
                return OrderWindowType.entries
                    .find { it.ordinal == intValue } ?: OrderWindowType.Unknown
            }

            override fun serialize(encoder: Encoder, value: OrderWindowType) {
                // Unknown encodes as 5, which decodes back to Unknown.
                Int.serializer().serialize(encoder, value.ordinal)
            }

        }
    }

    @Serializable
    data class Response(
        @SerialName("OrderWindows")
        val orderWindows: List<OrderWindow>
    )
}
