/*
 * Holds a key/value string pair that converts to and from JSON through the package-level json
 * instance and the generated serializer.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable

@Serializable
data class CommonOption(val key: String, val value: String)
{
    fun toJson(): String
    {
        // Uses the generated serializer with the shared json instance, so the output follows that
        // instance's settings.
        return json.encodeToString(serializer(), this)
    }

    companion object
    {
        fun fromJson(str: String): CommonOption?
        {
            return try
            {
                json.decodeFromString(serializer(), str)
            }
            catch (thr: Throwable)
            {
                // Any failure, such as malformed JSON or a missing key or value, gives null
                // instead of an exception.
                null
            }
        }
    }
}
