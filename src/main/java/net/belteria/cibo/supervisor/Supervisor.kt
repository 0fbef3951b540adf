package net.belteria.cibo.supervisor

import net.belteria.cibo.CurrentTrip
import net.belteria.cibo.Notification
import net.belteria.cibo.NotificationCode
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.http.models.CheckOut
import net.belteria.cibo.supervisor.rules.Rule
import net.belteria.cibo.util.toStop
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.LocationPermissionChangedNotifier
import net.belteria.common.util.Permissions
import net.belteria.common.util.concurrent.Timer
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.Event

/**
 * What the supervisor hands on: the notification to show, and how and when to check out when the
 * notification forces it.
 */
data class GisResult(
    val notification: Notification?,
    val checkOutType: CheckOut.Payload.CheckOutType,
    val checkOutDateTime: DateTime?,
    val isUserAction: Boolean,
)

/**
 * Watches a trip: runs the rules the configuration makes for it over the events stored for the trip
 * so far and then over each new event, and every TICK seconds for rules that fire with no event.
 * Each rule hit goes to callback with the stop to check out at. After a hit that forces a check-out,
 * after a check-out is recorded on the trip (setTrip), and while paused, it stays quiet.
 */
class Supervisor(
    private var currentTrip: CurrentTrip,
    gisProvider: GisProvider,
    config: Configuration,
    private val context: Context,
    previousEvents: List<Event>,
    private val callback: (result: GisResult, stop: Stop) -> Unit,
) {
    private val logger = Logging.logger("Supervisor")

    private val rules: List<Rule> = config.ruleGenerator(currentTrip, config, gisProvider)

    /** The rule that raised each code last, to be told when the user continues the journey. */
    private val raisedBy = mutableMapOf<NotificationCode, Rule>()

    /** The last stop found on this trip. */
    private var lastStop: Stop? = null

    private var isPaused = false

    private var isDone = false

    /** A forced check-out found among the previous events, handed on with the first tick. */
    private var pending: Pair<Rule.Hit, Rule>? = null

    private val timer: Timer

    private val permissionNotifier: LocationPermissionChangedNotifier

    init {
        // The previous events only rebuild the rules' state; their notifications were shown then.
        previousEvents.forEach { event ->
            trackStop(event)
            rules.forEach { rule ->
                val hit = rule.update(event) ?: return@forEach
                if (Notification.create(hit.code, false, null).isForcedCheckOut) pending = hit to rule
            }
        }
        timer = Timer("Supervisor", TICK) { tick(); true }
        permissionNotifier = LocationPermissionChangedNotifier(context) { _, _ -> checkPermissions() }
    }

    @Synchronized
    fun onUpdate(event: Event) {
        if (isQuiet()) return
        trackStop(event)
        rules.forEach { rule -> rule.update(event)?.let { deliver(it, rule) } }
    }

    @Synchronized
    internal fun tick() {
        if (isQuiet()) return
        pending?.let { (hit, rule) -> deliver(hit, rule) }
        pending = null
        val now = DateTime()
        rules.forEach { rule -> rule.tick(now)?.let { deliver(it, rule) } }
    }

    @Synchronized
    fun pause() {
        logger.debug { "pause()" }
        isPaused = true
    }

    @Synchronized
    fun resume() {
        logger.debug { "resume()" }
        isPaused = false
    }

    @Synchronized
    fun setTrip(trip: CurrentTrip) {
        currentTrip = trip
    }

    @Synchronized
    fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        val code = NotificationCode.entries.firstOrNull { it.code == notificationCode } ?: return
        when (actionCode) {
            Notification.Action.continueJourney.code -> raisedBy[code]?.onContinueJourney(DateTime())
            Notification.Action.checkOut.code -> {
                if (isQuiet()) return
                isDone = true
                val stop = lastStop ?: currentTrip.checkInStop
                val notification = Notification.create(NotificationCode.CheckOutStarted, false, stop)
                    .copy(isForcedCheckOut = true)
                callback(GisResult(notification, CheckOut.Payload.CheckOutType.Notification, DateTime(), true), stop)
            }
        }
    }

    /**
     * Without location permission the trip can no longer be watched, so the user is checked out.
     */
    @Synchronized
    fun checkPermissions() {
        if (!Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
            logger.info { "location permission missing" }
            deliver(Rule.Hit(NotificationCode.MissingLocationPermission, stop = lastStop), null)
        }
    }

    @Synchronized
    fun stop() {
        logger.debug { "stop()" }
        isDone = true
        timer.cancel()
        permissionNotifier.stop()
    }

    private fun isQuiet() = isPaused || isDone || currentTrip.checkOutInfo != null

    private fun trackStop(event: Event) {
        if (event.action == Event.Action.StopFound || event.action == Event.Action.StopUpdate) {
            event.stopInfo?.firstOrNull()?.let { lastStop = runCatching { it.toStop() }.getOrNull() ?: lastStop }
        }
    }

    private fun deliver(hit: Rule.Hit, rule: Rule?) {
        if (isQuiet()) return
        logger.info { "rule hit: $hit" }
        rule?.let { raisedBy[hit.code] = it }

        val stop = hit.stop ?: currentTrip.checkInStop
        val notification = Notification.create(
            hit.code, false, stop, maxDuration = hit.maxDuration, currentDuration = hit.currentDuration
        )
        if (notification.isForcedCheckOut) isDone = true
        val checkOutType = if (notification.isForcedCheckOut) {
            CheckOut.Payload.CheckOutType.BeOut
        } else {
            CheckOut.Payload.CheckOutType.BeOutSuggestion
        }
        callback(GisResult(notification, checkOutType, hit.dateTime, false), stop)
    }

    companion object {
        /** Seconds between the checks of rules that fire with no new event. */
        const val TICK = 10.0
    }
}
