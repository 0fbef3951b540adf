package net.belteria.cibo.util

import net.belteria.common.util.Context
import net.belteria.common.logger.LogFileHelper as CommonLogFileHelper

/**
 * The SDK's daily log files, named cibo_yyyy-MM-dd.txt, beside the tracking library's files.
 */
internal fun LogFileHelper(context: Context) = CommonLogFileHelper("cibo", context)
