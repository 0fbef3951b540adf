package net.belteria.common.util

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

import net.belteria.common.error.CommonError
import net.belteria.common.error.BelteriaError

private val messageModule = SerializersModule {
   // Registers CommonError so that BelteriaError values decode polymorphically.
   polymorphic(BelteriaError::class) {
      subclass(CommonError::class, CommonError.serializer())
   }
}

@OptIn(ExperimentalSerializationApi::class)
val jsonCommonParser = Json {
   serializersModule = messageModule
   ignoreUnknownKeys = true
   isLenient = true
   // Polymorphic values go as [typeName, object] arrays rather than with a discriminator key.
   useArrayPolymorphism = true
   // Lets NaN and Infinity be read and written.
   allowSpecialFloatingPointValues = true
}
