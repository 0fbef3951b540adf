/*
 * Runs a trip through TrackingControllerImpl and BundleBuilder and packs it with BundlePackager
 * into a bundle of waypoints. It then checks that the returned sent info is stored with the trip,
 * that nothing is packed until new events come, and that a later bundle carries only the new
 * events and waypoints. A second test checks which vehicles a waypoint lists as lines.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.common.util.DateTime
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BundlePackagerTest {

    private val context = AndroidContext(RuntimeEnvironment.getApplication())

    /**
     * Stop ids take the form parent:1.
     */
    private fun stop(parent: String) =
        Event.StopInfo(id = "$parent:1", parentId = parent, name = "$parent 1", parentName = parent, omc = 9162)

    private fun fix(lat: Double, lon: Double) = Event.Location(wgs84 = Coordinate(lat, lon), accuracy = 8, source = "gps")

    @Test
    fun storedTripIsPackedIntoWaypointsAndLastSentInfoAdvances() {
        val controller = TrackingControllerImpl(GisProvider(context), emptyList())
        val builder = BundleBuilder(context, "trip-1")
        // The Start event given to the controller reaches the builder, so the raw data later
        // counts four events.
        builder.start(controller)

        val checkIn = Event.Location(wgs84 = Coordinate(48.1394, 11.5653), source = "checkin")
        controller.start(Event(action = Action.Start, tripId = "trip-1", location = checkIn, stopInfo = listOf(stop("A"))))
        val t0 = DateTime()
        // Event times are offsets in seconds from t0.
        builder.addEvent(Event(action = Action.StopLost, datetime = t0.plus(60), stopInfo = listOf(stop("A"))))
        builder.addEvent(Event(action = Action.LocationUpdate, datetime = t0.plus(300), location = fix(48.1403, 11.5600)))
        builder.addEvent(Event(action = Action.StopFound, datetime = t0.plus(320), stopInfo = listOf(stop("B"))))

        // Gives the bundle and the sent info to store, or null when there is nothing new.
        val (bundle, sent) = BundlePackager().getPackage(
            "trip-1", "Demo", "Demo", builder.events, builder.beacons, builder.lastSentInfo,
            checkOutInfo = builder.checkOutInfo
        )!!

        val wayPoints = bundle.wayPoints!!
        assertEquals(listOf("A:1", "B:1"), wayPoints.map { it.stops!!.single().id })
        // The first waypoint appears at the check-in location.
        assertEquals(checkIn, wayPoints[0].locationAppear)
        // A's waypoint closes at the StopLost time, to within a second.
        assertEquals(t0.plus(60).secondsSince1970, wayPoints[0].disappearTime!!.secondsSince1970, 1.0)
        // The StopFound event has no location: the last fix before it is carried forward.
        assertEquals(fix(48.1403, 11.5600), wayPoints[1].locationAppear)
        // B is still open when this bundle is made.
        assertNull(wayPoints[1].disappearTime)
        assertEquals("demo", bundle.clientName)
        assertEquals(4, bundle.rawData!!.size)

        builder.lastSentInfo = sent
        // Stored in the trip's folder, so a builder made after a restart reads it back.
        assertEquals(3, BundleBuilder(context, "trip-1").lastSentInfo!!.numEvents)
        // Nothing new since: no bundle.
        assertNull(BundlePackager().getPackage("trip-1", "Demo", "Demo", builder.events, builder.beacons, sent, checkOutInfo = null))

        builder.addEvent(Event(action = Action.StopLost, datetime = t0.plus(400), stopInfo = listOf(stop("B"))))
        builder.addEvent(Event(action = Action.StopFound, datetime = t0.plus(1000), stopInfo = listOf(stop("C"))))
        builder.stop(controller)

        val (next, nextSent) = BundlePackager().getPackage(
            "trip-1", "Demo", "Demo", builder.events, builder.beacons, builder.lastSentInfo,
            checkOutInfo = builder.checkOutInfo
        )!!

        // The raw data starts again with B's StopFound, followed by the two new events.
        assertEquals(listOf(Action.StopFound, Action.StopLost, Action.StopFound), next.rawData!!.map { it.action })
        // The first waypoint went out before; B is sent again because it has closed since.
        assertEquals(listOf("B:1", "C:1"), next.wayPoints!!.map { it.stops!!.single().id })
        assertEquals(5, nextSent.numEvents)
    }

    @Test
    fun aWaypointListsOnlyVehiclesSeenForMoreThanTwoMinutes() {
        val t0 = DateTime()
        // Every vehicle was first seen at t0.
        fun vehicle(id: String) = Event.VehicleInfo("U$id", "Hbf", id).apply { firstSeenAt = t0 }
        // Each VehicleUpdate lists just the given vehicles at that offset.
        fun update(at: Int, vararg ids: String) =
            Event(action = Action.VehicleUpdate, datetime = t0.plus(at), vehicleInfo = ids.map(::vehicle))
        // Vehicle 1 is listed at 0 and 50, vehicle 2 through 150, and the update at 200 lists
        // none.
        val events = listOf(
            Event(action = Action.StopFound, datetime = t0, stopInfo = listOf(stop("A"))),
            update(0, "1", "2"), update(50, "1", "2"), update(100, "2"), update(150, "2"), update(200),
            Event(action = Action.StopLost, datetime = t0.plus(210), stopInfo = listOf(stop("A"))),
        )

        // Vehicle 1 was last listed at 50, so its visit ends with the next update, 100 s after it
        // was first seen.
        assertEquals(listOf(Bundle.Line("U2", "Hbf", "2")), Bundle.WayPoint.fromEvents(events).single().lines)
    }
}
