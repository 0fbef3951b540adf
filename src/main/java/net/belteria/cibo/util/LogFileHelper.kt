package net.belteria.cibo.util

import net.belteria.common.io.File
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.common.logger.LogFileHelper as CommonLogFileHelper

/**
 * The SDK's daily log files, named cibo_yyyy-MM-dd.txt, beside the tracking library's files.
 */
internal class LogFileHelper(context: Context) {
    private val helper = CommonLogFileHelper("cibo", context)

    fun addAppender(loggingLevel: LoggingLevel): File = helper.addAppender(loggingLevel)

    fun getLogFilePaths(): List<String> = helper.getLogFilePaths()
}
