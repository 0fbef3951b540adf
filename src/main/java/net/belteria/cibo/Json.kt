package net.belteria.cibo

import kotlinx.serialization.json.Json

/**
 * The JSON format of the SDK's public models (toJson/fromJson).
 */
internal val json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
