package net.belteria.tracking.util

import net.belteria.common.io.File
import net.belteria.common.logger.LogFileHelper
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context

/**
 * Adds the tracking log file of the day as a log appender and returns it.
 */
internal fun initLogger(context: Context): File =
    LogFileHelper("tracking", context).addAppender(LoggingLevel.DEBUG)
