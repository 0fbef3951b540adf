/*
 * Converts maps and nested values into kotlinx JSON elements and strings: toJsonString encodes the
 * object built by toJsonObject, which recurses through toJsonElement for each value.
 */
package net.belteria.common.util.extensions.serialization

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun Map<*,*>.toJsonString() = Json.encodeToString(JsonObject.serializer(), toJsonObject())

/**
 * Keys become their string form, so keys 1 and "1" collide and toMap keeps the later entry.
 */
fun Map<*,*>.toJsonObject() = JsonObject(this.map { "${it.key}" to it.value.toJsonElement()}.toMap())

fun Any?.toJsonElement(): JsonElement = when (this) {
    null -> JsonNull
    is Number -> JsonPrimitive(this)
    is String -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is Map<*, *> -> this.toJsonObject()
    is Iterable<*> -> JsonArray(this.map { it.toJsonElement() })
    is Array<*> -> JsonArray(this.map { it.toJsonElement() })
    else -> JsonPrimitive(this.toString())
}
