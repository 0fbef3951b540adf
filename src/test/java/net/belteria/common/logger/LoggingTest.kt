/*
 * Logs at every level to a file appender set to WARN. Only the warning and the error reach the
 * file, each as one line led by an ISO-8601 UTC stamp, with the tag and the chain of causes
 * written into the warning. restore() removes the appender and puts back the log level read before
 * the test.
 */
package net.belteria.common.logger

import net.belteria.common.util.AndroidContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.IOException
import java.net.SocketException

@RunWith(RobolectricTestRunner::class)
class LoggingTest {

    private val configuration = LoggingConfiguration()
    private val previousLevel = configuration.logLevel
    private var appender: Appender? = null

    @After
    fun restore() {
        appender?.let { configuration.removeAppender(it) }
        configuration.logLevel = previousLevel
    }

    @Test
    fun writesFormattedLinesAtOrAboveTheLevelToTheDaysFile() {
        val helper = LogFileHelper("test", AndroidContext(RuntimeEnvironment.getApplication()))
        // The returned file is the one the appender writes and the helper later lists.
        val file = helper.addAppender(LoggingLevel.WARN)
        appender = fileAppender(file)
        val logger = Logging.logger("Net")

        logger.debug { "hidden debug" }
        logger.info("tag") { "hidden info" }
        // The line carries the logger name, then the tag, the message and each cause in turn.
        logger.warn("Sync", IOException("x", SocketException("y"))) { "timeout" }
        logger.error { "failed" }

        val lines = file.readText().lines().filter { it.isNotEmpty() }
        // The joined lines serve as the failure message.
        assertEquals(lines.joinToString("\n"), 2, lines.size)
        // The fraction of a second is optional in the stamp.
        val iso = """\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d+)?Z"""
        assertTrue(lines[0], lines[0].matches(Regex(
            "$iso WARN: \\[Net] Sync timeout, Caused by: 'java.io.IOException: x', Caused by: 'java.net.SocketException: y'")))
        assertTrue(lines[1], lines[1].matches(Regex("$iso ERROR: \\[Net] failed")))
        assertEquals(listOf(file.path()), helper.getLogFilePaths())
    }
}
