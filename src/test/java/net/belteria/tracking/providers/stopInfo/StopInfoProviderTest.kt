/*
 * Checks that GPS fixes near one platform in the GIS stop data give StopFound and later StopLost
 * events. Each test builds a provider through provider(), which writes the stop file, registers a
 * listener that collects into events, and starts the provider. The test then pushes fixes straight
 * into the SystemLocationProvider it shares with the provider. JUnit makes a new instance for each
 * test, so events starts empty every time.
 */
package net.belteria.tracking.providers.stopInfo

import android.os.Looper
import kotlin.time.Duration
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.common.util.SystemLocation
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import net.belteria.tracking.Event.Action
import net.belteria.tracking.providers.Provider
import net.belteria.tracking.providers.location.SystemLocationProvider
import net.belteria.tracking.writeGisFile
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StopInfoProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val context = AndroidContext(app)

    /**
     * The tests drive this source by hand through onUpdate; no system location service is
     * involved.
     */
    private val gps = SystemLocationProvider(context)
    private val events = mutableListOf<Event>()

    /** A started provider over one stop at Karlsplatz, whose events go to [events]. */
    private fun provider(configuration: StopInfoProviderConfiguration): StopInfoProvider {
        // The stop record S and the platform record A share this coordinate. The tests expect the
        // platform's id and level, and the stop's name and nets.
        val platform = Coordinate(48.1394, 11.5653).toMRCV()
        writeGisFile(
            app, "gis_stops.bin",
            "S;de:09162:6;Karlsplatz (Stachus);9162;1;${platform.x};${platform.y};MVV:1,2\n" +
                "A;de:09162:6:1:1;Karlsplatz Gleis 1;-1;${platform.x};${platform.y}\n"
        )
        val provider = StopInfoProvider(gps, configuration, GisProvider(context))
        provider.addListener(object : Provider.Listener {
            override fun onProviderUpdate(provider: Provider, event: Event) {
                events += event
            }
        })
        provider.start()
        return provider
    }

    @Test
    fun gpsFixesGiveStopFoundThenStopLost() {
        val provider = provider(StopInfoProviderConfiguration(true, true))

        // At the stop, but too inaccurate to snap.
        gps.onUpdate(SystemLocation(Coordinate(48.13941, 11.5653), accuracy = 800.0))
        assertEquals(emptyList<Action>(), events.map { it.action })

        // About 5.6 m from the platform with 10 m accuracy, so this fix matches.
        gps.onUpdate(SystemLocation(Coordinate(48.13945, 11.5653), accuracy = 10.0))
        assertEquals(listOf(Action.StopFound), events.map { it.action })
        val found = events[0].stopInfo!!.single()
        assertEquals("de:09162:6:1:1", found.id)
        assertEquals("Karlsplatz (Stachus)", found.parentName)
        assertEquals(-1, found.level)
        // The record's "MVV:1,2" is read as one net, MVV, with the numbers 1 and 2.
        assertEquals(listOf(Event.StopInfo.Net("MVV", listOf(1, 2))), found.nets)
        assertEquals(true, found.isTransferStation)

        // 400 m to the north.
        gps.onUpdate(SystemLocation(Coordinate(48.1430, 11.5653), accuracy = 10.0))
        assertEquals(listOf(Action.StopFound, Action.StopLost), events.map { it.action })
        // StopLost names the same platform that StopFound reported.
        assertEquals("de:09162:6:1:1", events[1].stopInfo!!.single().id)

        provider.stop()
    }

    @Test
    fun noStopLostAfterTheLocationTimeOutWhenTheConfigurationSaysSo() {
        // Differs from the first test only in the second flag and the Duration.ZERO third
        // argument.
        val provider = provider(StopInfoProviderConfiguration(true, false, Duration.ZERO))

        gps.onUpdate(SystemLocation(Coordinate(48.13945, 11.5653), accuracy = 10.0))
        // The deadline timer would fire 3 s after the stop was found, on the main looper.
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // No StopLost within those 4 s.
        assertEquals(listOf(Action.StopFound), events.map { it.action })

        provider.stop()
    }
}
