/*
 * Drives each supervisor rule on its own with made events and clock ticks, and checks which
 * notification code every step returns. The helpers build LocationUpdate, StopFound, StopLost,
 * RouteUpdate and VehicleLost events at minute offsets. codes() feeds events through update() and
 * ticks() calls tick() at given minutes, and each maps a result to its code or to null. A rule
 * keeps state from call to call, so the order of these calls in a test matters, and a new rule is
 * made wherever a scenario needs a clean history.
 */
package net.belteria.cibo.supervisor

import net.belteria.cibo.NotificationCode
import net.belteria.cibo.NotificationCode.*
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.Configuration.AreaOfValidity
import net.belteria.cibo.supervisor.rules.*
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.DateTime
import net.belteria.geojson.Polygon
import net.belteria.geojson.Position
import net.belteria.gisprovider.FileSource
import net.belteria.gisprovider.stops.StopProvider
import net.belteria.tracking.Event
import net.belteria.tracking.Event.Action
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules driven with made events; times are minutes after a fixed start. */
class RulesTest {

    /**
     * Turns minutes into seconds on a fixed base, so at(2.5) lies 150 s after the start.
     */
    private fun at(min: Double): DateTime = DateTime(1_800_000_000.0 + min * 60)

    /**
     * The default position 48.5/11.5 is the middle of the test square, far from every border.
     */
    private fun loc(min: Double, lat: Double = 48.5, lon: Double = 11.5, mock: Boolean = false) =
        Event(Action.LocationUpdate, at(min), location = Event.Location(wgs84 = Coordinate(lat, lon), accuracy = 10, mockLocation = mock))

    /**
     * The one StopInfo uses the id for its parent id and both names, and sits at longitude 11.5. A
     * given net number becomes a single net "N" holding just that number; without one, nets stays
     * null.
     */
    private fun found(min: Double, id: String, lat: Double = 48.5, transfer: Boolean = false, net: Int? = null) =
        Event(Action.StopFound, at(min), stopInfo = listOf(Event.StopInfo(id = id, parentId = id, name = id, parentName = id,
            coordinate = Coordinate(lat, 11.5), isTransferStation = transfer, nets = net?.let { listOf(Event.StopInfo.Net("N", listOf(it))) })))

    private fun lost(min: Double) = Event(Action.StopLost, at(min))
    private fun route(min: Double, onTrack: Boolean) = Event(Action.RouteUpdate, at(min), routeInfo = onTrack)
    private fun vehicleLost(min: Double) = Event(Action.VehicleLost, at(min))

    /**
     * Events go through update() in order, so earlier events shape later answers, and null marks
     * an event the rule let pass.
     */
    private fun Rule.codes(vararg events: Event): List<NotificationCode?> = events.map { update(it)?.code }
    private fun Rule.ticks(vararg mins: Double): List<NotificationCode?> = mins.map { tick(at(it))?.code }

    /** lat 48..49, lon 11..12; its east border is at about 73.7 km per degree of lon. */
    private val square = Polygon(listOf(listOf(Position(11.0, 48.0), Position(12.0, 48.0), Position(12.0, 49.0), Position(11.0, 49.0), Position(11.0, 48.0))))

    @Test
    fun maxTravelTimeWarnsThenChecksOutAtValidTo() {
        // The validity window runs from minute 0 to minute 120.
        val rule = MaxTravelTimeRule(at(0.0), at(120.0))
        assertEquals(listOf(null, null), rule.codes(found(1.0, "A"), loc(60.0)))
        // At minute 90, 30 minutes before the end, the warning reports 120 as the maximum and 90
        // as the time so far.
        val warning = rule.tick(at(90.0))!!
        assertEquals(listOf(MaxTravelTimeExceededWarning, 120, 90), listOf(warning.code, warning.maxDuration, warning.currentDuration))
        // The tick at 95 gives nothing, so the first warning is not repeated; the last warning
        // comes by minute 111, nine minutes before the end.
        assertEquals(listOf(null, MaxTravelTimeExceededLastWarning), rule.ticks(95.0, 111.0))
        val exceeded = rule.update(loc(121.0))!!
        // The check-out names the last stop found and is stamped with validTo (120), not with the
        // fix at 121.
        assertEquals(listOf(MaxTravelTimeExceeded, "A", at(120.0)), listOf(exceeded.code, exceeded.stop?.globalId, exceeded.dateTime))
        // Once checked out, the rule stays quiet.
        assertEquals(listOf(null), rule.ticks(130.0))
        // A trip resumed after the end skips the warnings.
        assertEquals(listOf(MaxTravelTimeExceeded), MaxTravelTimeRule(at(0.0), at(120.0)).ticks(125.0))
    }

    @Test
    fun validPositionChecksOutAtLastStopInsideTheArea() {
        val rule = ValidPositionRule(AreaOfValidity.GeometryBased(square))
        // 0.005 degrees east of the border is within the 1000 m tolerance.
        assertEquals(listOf(null, null, null), rule.codes(found(0.0, "A"), loc(1.0), loc(2.0, lon = 12.005)))
        // At lon 12.5 the fix is about 37 km outside, well past the tolerance. The hit names stop
        // A and is stamped with this fix's time.
        val hit = rule.update(loc(3.0, lon = 12.5))!!
        assertEquals(listOf(LeftValidTrafficNetwork, "A", at(3.0)), listOf(hit.code, hit.stop?.globalId, hit.dateTime))
        // A stop found outside with no stop inside before: the check-in stop (null) is used.
        val other = ValidPositionRule(AreaOfValidity.GeometryBased(square)).update(found(0.0, "B", lat = 50.0))!!
        assertEquals(listOf(LeftValidTrafficNetwork, null), listOf(other.code, other.stop))
    }

    @Test
    fun validPositionWarningOnceNearTheBorderUntilBackInside() {
        // A fix inside the area but within 500 m of its border warns.
        val rule = ValidPositionWarningRule(square, 500.0)
        // Lon 11.997 lies 0.003° inside the east border, about 221 m, so it warns; 11.998 gives no
        // second warning. The fix at the centre re-arms the rule, so 11.997 warns again, and the
        // fix outside at 12.5 gives nothing from this rule.
        assertEquals(
            listOf(null, LeftValidTrafficNetworkWarning, null, null, LeftValidTrafficNetworkWarning, null),
            rule.codes(loc(0.0), loc(1.0, lon = 11.997), loc(2.0, lon = 11.998), loc(3.0), loc(4.0, lon = 11.997), loc(5.0, lon = 12.5))
        )
    }

    @Test
    fun borderStopRuleChecksOutAtTheBorderStopNearestTheLastValidPosition() {
        val east = Stop("East", "E", lat = 48.5, lon = 12.0)
        val south = Stop("South", "S", lat = 48.0, lon = 11.5)
        // One border stop sits on the east edge and one on the south edge; the provider reads from
        // an empty file.
        val rule = ValidPositionBorderStopRule(AreaOfValidity.GeometryBased(square), listOf(south, east), StopProvider(FileSource { ByteArray(0) }))
        // The last fix inside, at lon 11.9, lies about 7.4 km from the east stop and much farther
        // from the south one.
        assertEquals(listOf(null, null), rule.codes(loc(0.0), loc(1.0, lon = 11.9)))
        // The leaving fix is nearer the south stop (about 133 km against 167 km), so getting east
        // shows the choice follows the last valid position, not the leaving fix.
        val hit = rule.update(loc(2.0, lat = 47.0, lon = 12.5))!!
        assertEquals(listOf(LeftValidTrafficNetwork, east), listOf(hit.code, hit.stop))
    }

    @Test
    fun trafficNetworkWarnsAtFirstStopOutsideAndChecksOutAtSecond() {
        // Stops in net 1 or net 2 count as inside; the stop id "I" is named in the area's last
        // list.
        val area = AreaOfValidity.NetBased(listOf(AreaOfValidity.NetBased.Net("N", setOf(1), setOf(2))), listOf(), listOf("I"))
        val rule = ValidTrafficNetworkRule(area)
        // X (net 9) warns as the first stop outside, and B (net 2) brings the trip back inside.
        // "I" neither warns nor re-arms the rule, so Y warns again and the second "I" passes.
        assertEquals(
            listOf(null, LeftValidTrafficNetworkWarning, null, null, LeftValidTrafficNetworkWarning, null),
            rule.codes(found(0.0, "A", net = 1), found(1.0, "X", net = 9), found(2.0, "B", net = 2), found(3.0, "I", net = 9), found(4.0, "Y", net = 9), found(5.0, "I", net = 9))
        )
        // Z is the second stop outside since the last stop inside, so it checks out at B.
        val hit = rule.update(found(6.0, "Z", net = 9))!!
        assertEquals(listOf(LeftValidTrafficNetwork, "B"), listOf(hit.code, hit.stop?.globalId))
    }

    @Test
    fun mockLocationChecksOutAtLastStop() {
        val rule = MockLocationRule()
        assertEquals(listOf(null, null), rule.codes(found(0.0, "A"), loc(1.0)))
        // A mock fix checks out at once, at the last stop found.
        val hit = rule.update(loc(2.0, mock = true))!!
        assertEquals(listOf(DetectedMockLocation, "A"), listOf(hit.code, hit.stop?.globalId))
    }

    @Test
    fun leavingAStationOffTrackSuggestsThenWarnsAndChecksOutTwoMinutesLater() {
        // As the providers send them: the fix that leaves the station turns the route off the track first.
        val trip = arrayOf(found(0.0, "A"), route(1.0, true), route(2.0, false), lost(2.0), loc(2.5))
        // The suggestion comes with the StopLost that follows the route turning off the track.
        assertEquals(listOf(null, null, null, StoppedUsingPublicTransportSuggestion, null), LeftStationITSuggestionRule().codes(*trip))

        val rule = LeftStationITRule()
        // The warning comes at the same step as the suggestion.
        assertEquals(listOf(null, null, null, StoppedUsingPublicTransportWarning, null), rule.codes(*trip))
        // At 3.9, 1.9 minutes after the stop was lost, nothing is due yet.
        assertEquals(listOf(null), rule.ticks(3.9))
        val beOut = rule.tick(at(4.1))!!
        // By 4.1 the two minutes have passed; the check-out is stamped with the time the stop was
        // lost (2.0).
        assertEquals(listOf(StoppedUsingPublicTransportBeOut, "A", at(2.0)), listOf(beOut.code, beOut.stop?.globalId, beOut.dateTime))

        // Back on a track withdraws the warning; off it again warns anew.
        val withdrawn = LeftStationITRule()
        // Replays the same trip so this rule starts out warned.
        withdrawn.codes(*trip)
        assertEquals(listOf(null, StoppedUsingPublicTransportWarning), withdrawn.codes(route(6.0, true), route(9.0, false)))
        // One minute after the new warning nothing is due, even though the first warning's two
        // minutes ran out long ago.
        assertEquals(listOf(null), withdrawn.ticks(10.0))
    }

    @Test
    fun stoppedTravelChecksOutAfterStayingAwayFromStops() {
        val rule = StoppedTravelBeOut()
        // The fix at 10 lies only about 44 m north of the one at 2, which does not count as moving
        // on.
        assertEquals(listOf(null, null, null, null), rule.codes(found(0.0, "A"), lost(1.0), loc(2.0), loc(10.0, lat = 48.5004)))
        assertEquals(listOf(null), rule.ticks(16.9))
        // The check-out falls between 17.1 and 16.9, at stop A, stamped with the StopLost time
        // (1.0).
        val hit = rule.tick(at(17.1))!!
        assertEquals(listOf(StoppedUsingPublicTransportBeOut, "A", at(1.0)), listOf(hit.code, hit.stop?.globalId, hit.dateTime))

        // Moving on restarts the count; being at a stop stops it.
        val moving = StoppedTravelBeOut()
        // Lat 48.51 is about 1.1 km away, so the count starts again and 17.1 is too early.
        assertEquals(listOf(null, null, null, null), moving.codes(found(0.0, "A"), lost(1.0), loc(2.0), loc(10.0, lat = 48.51)))
        assertEquals(listOf(null), moving.ticks(17.1))
        // Finding stop B ends the count, so even 40 gives nothing.
        assertEquals(listOf(null), moving.codes(found(20.0, "B")))
        assertEquals(listOf(null), moving.ticks(40.0))
    }

    @Test
    fun exitingTheVehicleAtAStopThatIsNoTransferStation() {
        // A vehicle lost at the transfer station T, or between stops, is allowed; A is no transfer
        // station.
        val trip = arrayOf(found(0.0, "T", transfer = true), vehicleLost(1.0), lost(2.0), vehicleLost(3.0), found(4.0, "A"))
        // The vehicle lost at 5, at A, draws the suggestion once; the one at 6 is not answered
        // again.
        assertEquals(listOf(null, null, null, null, null, ExitVehicleNoTransitStationSuggestion, null),
            ExitVehicleBeOutSuggestionRule().codes(*trip, vehicleLost(5.0), vehicleLost(6.0)))
        val rule = ExitVehicleBeOutRule()
        assertEquals(listOf(null, null, null, null, null), rule.codes(*trip))
        val hit = rule.update(vehicleLost(5.0))!!
        // The check-out is stamped with the VehicleLost time (5) and names A.
        assertEquals(listOf(ExitVehicleNoTransitStationBeOut, "A", at(5.0)), listOf(hit.code, hit.stop?.globalId, hit.dateTime))
    }

    @Test
    fun maxStopStayWarnsAsksAndChecksOutUnlessMovedOrContinued() {
        val rule = MaxStopStayDurationRule()
        assertEquals(listOf(null), rule.codes(loc(0.0)))
        assertEquals(listOf(null), rule.ticks(29.0))
        val warning = rule.tick(at(30.0))!!
        // The warning at 30 minutes reports 60 as the maximum and 30 as the time so far.
        assertEquals(listOf(MaxStopStayDurationExceededWarning, 60, 30), listOf(warning.code, warning.maxDuration, warning.currentDuration))
        // Continuing restarts the count at 35.
        rule.onContinueJourney(at(35.0))
        // 65, 85 and 95 lie 30, 50 and 60 minutes after 35 and give the warning, the last warning
        // and the check-out; 60 is only 25 minutes after it.
        assertEquals(listOf(null, MaxStopStayDurationExceededWarning, MaxStopStayDurationExceededLastWarning, MaxStopStayDurationExceeded), rule.ticks(60.0, 65.0, 85.0, 95.0))

        val moved = MaxStopStayDurationRule()
        assertEquals(listOf(null), moved.codes(loc(0.0)))
        assertEquals(listOf(MaxStopStayDurationExceededWarning), moved.ticks(30.0))
        // A fix about 1.1 km away counts as moving, so the stay restarts at 31.
        assertEquals(listOf(null), moved.codes(loc(31.0, lat = 48.51)))
        // 60 is 29 minutes after 31 and gives nothing; 61 is 30 minutes after and warns again.
        assertEquals(listOf(null, MaxStopStayDurationExceededWarning), moved.ticks(60.0, 61.0))
    }

    @Test
    fun remindToCheckOutEveryIntervalCountedAgainFromContinue() {
        // The count starts at minute 0 and reminds every 15 minutes.
        val rule = RemindToCheckOutRule(at(0.0), 15.0)
        // The reminders at 15 and 30 show that each one re-arms the count from its own time.
        assertEquals(listOf(null, RemindToCheckOut, null, RemindToCheckOut), rule.ticks(14.0, 15.0, 20.0, 30.0))
        rule.onContinueJourney(at(40.0))
        // After continuing at 40, the next reminder is due at 55.
        assertEquals(listOf(null, RemindToCheckOut), rule.ticks(54.0, 55.0))
    }
}
