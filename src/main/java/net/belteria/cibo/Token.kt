/*
 * Pairs a token string with its expiry time, written through an ISO 8601 serializer, and converts
 * the pair to and from JSON.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer
import net.belteria.common.util.jsonNonstrict

@Serializable
data class Token(
    val token: String,
    @Serializable(with = ISO8601DateTimeSerializer::class)
    val expiresOn: DateTime
) {
    companion object {
        /**
         * Returns null both for null input and for any Throwable raised while decoding, so callers
         * cannot tell the two cases apart.
         */
        fun fromJson(json: String?): Token? = if (json == null) {
            null
        } else try {
            jsonNonstrict.decodeFromString(serializer(), json)
        } catch (e: Throwable) {
            null
        }
    }

    fun toJson(): String = jsonNonstrict.encodeToString(serializer(), this)
}
