/*
 * Writes a ten-byte file into a subfolder of filesDir and reads it through ResourcesManager. The
 * test checks the whole read, a slice whose range includes both ends (2..4 gives three bytes) and
 * the same path given with a leading slash.
 */
package net.belteria.common.io

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesManagerTest {

    @Test
    fun readsAFileInASubfolderWholeAndInSlices() {
        val app = RuntimeEnvironment.getApplication()
        java.io.File(app.filesDir, "tiles").mkdirs()
        java.io.File(app.filesDir, "tiles/a.bin").writeText("0123456789")
        val resources = ResourcesManager(app)

        assertEquals("0123456789", resources.readFileString("tiles/a.bin"))
        assertEquals("234", resources.readFileSlice("tiles/a.bin", 2..4)!!.decodeToString())
        assertEquals("0123456789", resources.readFileString("/tiles/a.bin"))
    }
}
