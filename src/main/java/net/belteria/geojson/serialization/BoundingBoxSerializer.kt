/*
 * Maps a bounding box to and from a plain JSON number array by handing its coordinates to the
 * built-in DoubleArray serializer.
 */
package net.belteria.geojson.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.DoubleArraySerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import net.belteria.geojson.BoundingBox

/**
 * A bounding box is written as its bare coordinate array.
 */
object BoundingBoxSerializer : KSerializer<BoundingBox> {
    private val delegate = DoubleArraySerializer()

    /**
     * Reusing the delegate's descriptor makes the format see a list of doubles, not an object.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: BoundingBox) =
        encoder.encodeSerializableValue(delegate, value.coordinates)

    override fun deserialize(decoder: Decoder) = BoundingBox(decoder.decodeSerializableValue(delegate))
}

/**
 * Appends the values as a JSON array, e.g. [11.5,48.1].
 */
fun writeJsonArray(coordinates: DoubleArray, builder: StringBuilder) {
    // Each value is written with Double's toString, e.g. 11.0 stays 11.0, and an empty array gives
    // [].
    coordinates.joinTo(builder, separator = ",", prefix = "[", postfix = "]")
}
