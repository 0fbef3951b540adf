package net.belteria.cibo

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import net.belteria.cibo.http.models.OrderWindow.OrderWindow as OrderWindowResponse

/**
 * The constructor is internal, so other modules cannot build an instance directly; fromJson is
 * their public route.
 */
@Serializable
public data class OrderWindow internal constructor(
    /**
     *
     * The ID of the Order Window
     */
     public val id: Long,
    /**
     * The date when the Order Window starts
     */
     public val start: String,
    /**
     * The number of days this Order Window lasts
     */
     public val days: Int,
    /**
     * If the order window is currently active
     */
     public val active: Boolean
) {

    public fun toJson(): String = json.encodeToString(this)

    public companion object {


        /**
         * Deserialize a [OrderWindow] from a json string
         *
         * @return [OrderWindow] if serialization was successful, null otherwise
         * */
        public fun fromJson(str: String): OrderWindow? {
            // Any failure while decoding, such as malformed JSON or a missing field, returns null
            // instead of throwing.
            return try {
                json.decodeFromString<OrderWindow>(str)
            } catch (e: Throwable) {
                null
            }
        }

        // Copies the HTTP response model field for field, unchanged.
        internal fun fromRequestData(response: OrderWindowResponse): OrderWindow {
            return OrderWindow(
                id = response.id,
                start = response.start,
                days = response.days,
                active = response.active
            )
        }
    }

}
