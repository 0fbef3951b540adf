/*
 * Manages dated log files named prefix_yyyy-MM-dd.txt in the context's temp folder. Construction
 * deletes matching files older than seven days. addAppender sets the global level, makes sure
 * today's file exists and registers the appender that fileAppender returns. getLogFilePaths lists
 * matching files, newest first.
 */
package net.belteria.common.logger

import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime

class LogFileHelper(prefix: String, context: Context) {
    private val directory = context.resourcesManager.tempFolder().trimEnd('/')
    /**
     * The three groups capture year, month and day for the age check in deleteOldLogFiles.
     */
    private val pattern = """${prefix}_(\d{4})-(\d{2})-(\d{2}).txt""".toRegex()
    private val currentLogFile = """$directory/${prefix}_${DateTime().format("yyyy-MM-dd")}.txt"""

    init {
        deleteOldLogFiles()
    }

    fun getLogFilePaths(): List<String> {
        // Zero-padded dates sort lexically, so descending order is newest first; with no match,
        // today's path is still returned even if that file does not exist yet.
        return FileManager().ls(directory)
                .filter(pattern::matches)
                .map { "$directory/$it" }
                .sortedDescending()
                .takeIf { it.isNotEmpty() } ?: listOf(currentLogFile)
    }

    private fun createLogFile(): File {
        val file = File(currentLogFile)
        if (!file.exists()) file.create()
        return file
    }

    fun addAppender(loggingLevel: LoggingLevel): File {
        LoggingConfiguration().logLevel = loggingLevel
        val file = createLogFile()
        val appender = fileAppender(file)
        LoggingConfiguration().addAppender(appender)
        return file
    }

    private fun deleteOldLogFiles(olderThanDays: Int = 7) {
        if (olderThanDays <= 0) return

        try {
            // The default 7 gives 604800, the seconds in seven days; a file whose joined date
            // digits equal this cutoff is not below it, so it is kept.
            val oldestInt = DateTime().minus(olderThanDays * 24 * 60 * 60)
                .format("yyyyMMdd")
                .toInt()
            val filesToRemove = FileManager().ls(directory)
                .filter {
                    val matchResult = pattern.matchEntire(it)
                    if (matchResult != null) {
                        val valueInt = matchResult.groupValues.takeLast(3)
                            .joinToString(separator = "")
                            .toInt()
                        valueInt < oldestInt
                    } else {
                        false
                    }
                }
                .map { "$directory/$it" }
            filesToRemove.forEach {
                FileManager().rm(it)
            }
        } catch (e: Throwable) {
            Logging.logger("LogFileHelper").error(e) {
                "Failed to cleanup logfiles"
            }
        }
    }
}
