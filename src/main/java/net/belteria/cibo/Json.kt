package net.belteria.cibo

import net.belteria.common.util.jsonNonstrict

/**
 * The JSON format of the SDK's public models (toJson/fromJson).
 */
internal val json = jsonNonstrict
