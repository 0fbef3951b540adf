@file:JvmName("ResourcesManagerKt")

package net.belteria.common.io

import android.content.Context
import net.belteria.common.logger.Logger
import net.belteria.common.logger.Logging

internal val logger: Logger = Logging.logger("ResourcesManager")

fun ResourcesManager(ctx: Context): ResourcesManager {
    return ResourcesManagerImpl(ctx)
}

/**
 * "/a/b" splits into 3 parts, giving a count of 2.
 */
internal fun String.countSubstring(sub: String): Int {
    return (this.split(sub).size - 1)
}
