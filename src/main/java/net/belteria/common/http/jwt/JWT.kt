/*
 * Decodes the header and payload of a dot-separated JWT string into typed data classes. parse
 * splits the token, base64url-decodes the first two segments to text, and hands each to
 * jsonNonstrict with the Header or Payload serializer. Every claim is optional and defaults to
 * null, and aud and scope pass through StringListSerializer, so a lone string and an array both
 * yield a list.
 */
package net.belteria.common.http.jwt

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonTransformingSerializer
import net.belteria.common.util.jsonNonstrict

data class JWT(
    val header: Header,
    val payload: Payload,
) {
    companion object {
        @OptIn(ExperimentalEncodingApi::class)
        fun parse(token: String): JWT {
            // JWT segments are base64url ('-' and '_') and usually drop the trailing '=' padding,
            // so padding is accepted whether present or absent.
            val base64Decoder = Base64.UrlSafe.withPadding(Base64.PaddingOption.PRESENT_OPTIONAL)
            // Only indexes 0 and 1 are read, and a token with no '.' makes split[1] throw
            // IndexOutOfBoundsException.
            val split = token.split(".")
            return JWT(
                header = jsonNonstrict.decodeFromString(Header.serializer(), base64Decoder.decode(split[0]).decodeToString()),
                payload = jsonNonstrict.decodeFromString(Payload.serializer(), base64Decoder.decode(split[1]).decodeToString())
            )
        }
    }

    @Serializable
    data class Header(
        val alg: String? = null,
        val kid: String? = null,
        val typ: String? = null,
        val x5t: String? = null
    )

    /**
     * A claim that is absent from the JSON stays null instead of failing decoding.
     */
    @Serializable
    data class Payload(
        val iss: String? = null,
        val nbf: Long? = null,
        val iat: Long? = null,
        val exp: Long? = null,
        @Serializable(with = StringListSerializer::class)
        val aud: List<String>? = null,
        val sub: String? = null,
        @Serializable(with = StringListSerializer::class)
        val scope: List<String>? = null,
    )

    // Accepts a single value where a list is expected by wrapping it in an array.
    private object StringListSerializer : JsonTransformingSerializer<List<String>>(ListSerializer(String.serializer())) {
        override fun transformDeserialize(element: JsonElement): JsonElement {
            // For example, "aud":"api" becomes ["api"] before the list serializer runs, while
            // ["a","b"] passes through unchanged.
            if (element !is JsonArray) {
                return JsonArray(listOf(element))
            }
            return element
        }
    }
}
