/*
 * Runs Supervisor under Robolectric with a fixed trip and a demo configuration whose rule
 * generator hands back the test's own rules. Each result the supervisor passes on is collected as
 * a (GisResult, Stop) pair in results, and the supervisor is stopped after every test. The tests
 * cover answering a rule's notification through handleNotificationAction, a forced check-out held
 * back from the previous events until the first tick, and check-out when the location permission
 * is lost. Each test installs the default I18n source before it starts a supervisor.
 */
package net.belteria.cibo.supervisor

import android.Manifest
import net.belteria.cibo.CurrentTrip
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.factory.Demo
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.CheckOut.Payload.CheckOutType
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.i18n.I18nDefaultImpl
import net.belteria.cibo.supervisor.rules.MockLocationRule
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import net.belteria.common.util.DateTime
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupervisorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val context = AndroidContext(app)
    /**
     * The check-in stop id set here comes back as the stop of results reported before any stop was
     * found.
     */
    private val trip = CurrentTrip(
        CheckIn.Payload("München Hbf", "de:09162:6", listOf(Coordinate(48.1404, 11.55987)), 1, 0),
        CheckIn.Response("T1", "QR", validFrom = "2027-01-01T10:00:00Z", validTo = "2027-01-01T17:00:00Z"),
        null
    )
    /**
     * Filled in call order by the supervisor's result callback.
     */
    private val results = mutableListOf<Pair<GisResult, Stop>>()
    private var supervisor: Supervisor? = null

    /**
     * The rule generator ignores its arguments. The new supervisor is kept so tearDown can stop
     * it.
     */
    private fun start(rules: List<Rule>, previousEvents: List<Event> = listOf()) = Supervisor(
        trip, GisProvider(context),
        Demo.create("demo", "demo", "http://localhost", listOf()).copy(ruleGenerator = { _, _, _ -> rules }),
        context, previousEvents
    ) { result, stop -> results += result to stop }.also { supervisor = it }

    /**
     * This fix has mockLocation set, so MockLocationRule checks out on it.
     */
    private val mock = Event(Event.Action.LocationUpdate, location = Event.Location(wgs84 = Coordinate(48.0, 11.0), mockLocation = true))
    private val stopFound = Event(Event.Action.StopFound, stopInfo = listOf(Event.StopInfo(id = "S", name = "Karlsplatz")))

    @After
    fun tearDown() {
        supervisor?.stop()
    }

    /**
     * Hits with its code on every LocationUnknown event and counts the continue answers it gets,
     * so a test can see which rule an answer reached.
     */
    private class Asking(val code: NotificationCode) : Rule() {
        var continued = 0
        override fun onEvent(event: Event) = if (event.action == Event.Action.LocationUnknown) Hit(code) else null
        override fun onContinueJourney(time: DateTime) { continued++ }
    }

    @Test
    fun suggestionsAreAnsweredByTheRuleThatAskedAndCheckOutOnRequest() {
        I18n.setupWithSource(I18nDefaultImpl())
        val remind = Asking(NotificationCode.RemindToCheckOut)
        val stay = Asking(NotificationCode.MaxStopStayDurationExceededWarning)
        val supervisor = start(listOf(remind, stay))
        // Both rules hit on this one event, so two results come back.
        supervisor.onUpdate(Event(Event.Action.LocationUnknown))
        val (reminder, checkInStop) = results.first()
        // With no stop found yet, the reminder refers to the check-in stop; it is a suggestion
        // that is not forced.
        assertEquals(listOf(2, NotificationCode.RemindToCheckOut.code, false, CheckOutType.BeOutSuggestion, "de:09162:6"),
            listOf(results.size, reminder.notification?.code, reminder.notification?.isForcedCheckOut, reminder.checkOutType, checkInStop.globalId))
        assertEquals(listOf(Notification.Action.continueJourney, Notification.Action.checkOut), reminder.notification?.actions)

        supervisor.handleNotificationAction(NotificationCode.RemindToCheckOut.code, Notification.Action.continueJourney.code)
        // The answer goes only to the rule whose code it carries: the stay rule gets no continue.
        assertEquals(listOf(1, 0), listOf(remind.continued, stay.continued))

        supervisor.onUpdate(stopFound)
        // Answering check-out after stop S was found makes a forced check-out by the user at S.
        supervisor.handleNotificationAction(NotificationCode.RemindToCheckOut.code, Notification.Action.checkOut.code)
        val (checkOut, stop) = results.last()
        assertEquals(listOf(true, true, CheckOutType.Notification, "S"),
            listOf(checkOut.notification?.isForcedCheckOut, checkOut.isUserAction, checkOut.checkOutType, stop.globalId))
        // Once the check-out is handed on, the supervisor stays quiet.
        supervisor.onUpdate(Event(Event.Action.LocationUnknown))
        // Two results from the first event plus the check-out; the last event adds nothing.
        assertEquals(3, results.size)
    }

    @Test
    fun aForcedCheckOutAmongThePreviousEventsIsHandedOnWithTheFirstTick() {
        I18n.setupWithSource(I18nDefaultImpl())
        // The previous events already hold the mock fix, yet building the supervisor reports
        // nothing.
        val supervisor = start(listOf(MockLocationRule()), listOf(stopFound, mock))
        assertEquals(0, results.size)
        supervisor.tick()
        val (result, stop) = results.single()
        // The check-out raised by a rule is of type BeOut and is not counted as a user action.
        assertEquals(listOf(NotificationCode.DetectedMockLocation.code, true, CheckOutType.BeOut, false, "S"),
            listOf(result.notification?.code, result.notification?.isForcedCheckOut, result.checkOutType, result.isUserAction, stop.globalId))
    }

    @Test
    fun missingLocationPermissionChecksOut() {
        I18n.setupWithSource(I18nDefaultImpl())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val supervisor = start(listOf())
        // While the permission is granted, the check reports nothing.
        supervisor.checkPermissions()
        assertEquals(0, results.size)
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        supervisor.checkPermissions()
        // Once it is denied, the same check gives a single forced check-out.
        assertEquals(listOf(NotificationCode.MissingLocationPermission.code, true),
            results.map { it.first.notification?.code to it.first.notification?.isForcedCheckOut }.single().toList())
    }
}
