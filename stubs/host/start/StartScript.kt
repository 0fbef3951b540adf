/*
 * Stands in for the device and JavaScript (the start): runs the script named by the system property
 * start.script under Robolectric and writes what it prints to start.out (and to standard output).
 * Started by stubs/start; its name keeps it out of the test runs.
 */
package start

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartScript {
    @Test
    fun play() {
        val script = File(System.getProperty("start.script") ?: error("start.script is not set"))
        val out = System.getProperty("start.out")?.let { File(it).printWriter() }
        val player = ScriptPlayer { line ->
            println(line)
            out?.println(line)
            out?.flush()
        }
        try {
            player.start()
            player.play(script.readText())
        } finally {
            player.stop()
            out?.close()
        }
    }
}
