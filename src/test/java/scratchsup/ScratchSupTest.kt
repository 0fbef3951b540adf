package scratchsup

import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.gisprovider.GisProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScratchSupTest {
    @Test
    fun probe() {
        val app = RuntimeEnvironment.getApplication()
        println("PROBE open=" + runCatching { app.assets.open("gis_stops.bin").readBytes().size })
        println("PROBE openFd=" + runCatching { app.assets.openFd("gis_stops.bin").length })
        val ctx = AndroidContext(app)
        println("PROBE slice=" + ctx.resourcesManager.readFileSlice("gis_stops.bin", 0..4)?.toList())
        println("PROBE stops=" + runCatching { GisProvider(ctx).stopProvider.getNearbyStops(Coordinate(48.1404, 11.55987), 1000.0).stops.map { it.id } })
    }
}
