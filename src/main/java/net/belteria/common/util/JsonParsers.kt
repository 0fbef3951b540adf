package net.belteria.common.util

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

@OptIn(ExperimentalSerializationApi::class)
val jsonCommonParser = Json {
   ignoreUnknownKeys = true
   isLenient = true
   // Polymorphic values go as [typeName, object] arrays rather than with a discriminator key.
   useArrayPolymorphism = true
   // Lets NaN and Infinity be read and written.
   allowSpecialFloatingPointValues = true
}

/**
 * Reads server and stored JSON leniently (unknown keys skipped) and writes every field, defaults
 * included.
 */
val jsonNonstrict = Json {
   ignoreUnknownKeys = true
   isLenient = true
   encodeDefaults = true
}
