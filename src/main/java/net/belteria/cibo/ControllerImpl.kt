/*
 * Runs the Cibo controller: it keeps the login token, checks a rider in at a verified stop, tracks
 * the trip and checks out, and answers ticket and price queries over HTTP with results passed to
 * callbacks. A check-in goes through permission checks, stop verification, a check-in request and
 * a confirmation, then `startTracking`, which builds a `BundleBuilder`, registers this object as
 * tracking listener and starts `startSupervisor`. The supervisor's callback can trigger the
 * private `checkOut`, which pauses tracking and runs `checkOutJob` in `scope`; `cancelCheckIn` and
 * a finished trip end in `stopTracking`, which clears all trip state. The shared state is
 * `storage.currentTrip` (its presence means checked in), the
 * `isCheckInRunning`/`isCheckOutRunning` flags that drop overlapping requests, and the nullable
 * `bundleBuilder`, `bundlePackager` and `supervisor`, which exist only while a trip is tracked. A
 * token must be set through `setAccessToken` before any call that runs `checkAccessToken`.
 */
package net.belteria.cibo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import net.belteria.cibo.configuration.Configuration
import net.belteria.cibo.configuration.factory.ConfigurationFactory
import net.belteria.cibo.http.HttpClient
import net.belteria.cibo.http.models.AttributeList
import net.belteria.cibo.http.models.BestPrice
import net.belteria.cibo.http.models.CheckIn
import net.belteria.cibo.http.models.CheckInConfirmed
import net.belteria.cibo.http.models.CheckOut
import net.belteria.cibo.http.models.MyTickets
import net.belteria.cibo.http.models.OrderWindow as OrderWindowApi
import net.belteria.cibo.http.models.TicketDetails
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.i18n.I18n
import net.belteria.cibo.notifications.NotificationHelper
import net.belteria.cibo.supervisor.Supervisor
import net.belteria.cibo.util.BundlePackager
import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.LoggingDelegate
import net.belteria.cibo.util.fromResult
import net.belteria.cibo.util.toStop
import net.belteria.cibo.util.toStopInfo
import net.belteria.common.http.jwt.JWT
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.Permissions
import net.belteria.common.util.endBackgroundTask
import net.belteria.common.util.requestBackgroundTask
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Event
import net.belteria.tracking.TrackingConfiguration
import net.belteria.tracking.TrackingController

/**
 * Cibo main [Controller] implementation.
 *
 * This is the core component of the Cibo SDK,
 * responsible for business logic, HTTP communication,
 * and a large portion of the API.
 */
internal class ControllerImpl(
    internal var config: Configuration,
    delegate: Controller.Delegate?,
    internal val context: Context,
    private val trackingInitFn: (TrackingConfiguration) -> TrackingController,
    @Deprecated(
        message = "This information has been deprecated in favor of `ControllerFactory.getLogFilePaths()` which provides all available logfiles.",
        replaceWith = ReplaceWith("ControllerFactory.getLogFilePaths"),
        level = DeprecationLevel.WARNING
    )
    override val logFilePath: String
) : Controller, TrackingController.Listener {

    /**
     * Registered delegates; `callDelegates` walks a copy, so a delegate may add or remove
     * delegates while being called.
     */
    private val delegates: MutableSet<Controller.Delegate> = mutableSetOf()

    /**
     * Holds the current access token and its expiry; every authenticated request reads its token
     * from here.
     */
    private val authorizationManager = AuthorizationManagerImpl(config, context)

    /**
     * Holds `currentTrip` and the check-in/check-out running flags that the trip methods read and
     * write.
     */
    internal val storage = Storage(config, context)

    /**
     * Coroutines launched here start on the main dispatcher; heavy work such as stop lookups and
     * permission checks is moved to `Dispatchers.Default` with `withContext`.
     */
    private val scope = MainScope()

    /**
     * Created by `startTracking`, or by `resumeCurrentTrip` when a check-out is pending, and set
     * back to null by `stopTracking`.
     */
    private var bundleBuilder:BundleBuilder? = null

    /**
     * Created in `startSupervisor` together with the supervisor; decides when a tracking bundle is
     * due and is paused while a bundle is in flight.
     */
    private var bundlePackager:BundlePackager? = null

    /**
     * Set by `startSupervisor`, stopped and cleared by `stopTracking`; every use goes through `?.`
     * because no trip may be active.
     */
    internal var supervisor: Supervisor? = null

    internal val logger = Logging.logger("CiBo")

    internal val httpClient = HttpClient(config, context)

    /**
     * Replaced in `updateConfig` whenever a new configuration brings a different tracking
     * configuration.
     */
    internal var trackingController: TrackingController = trackingInitFn(config.trackingConfiguration)

    /**
     * Sets up I18n before any error text can be produced; the constructor delegate, if any,
     * becomes the first registered delegate.
     */
    init {
        I18n.setupWithSource(config.i18nSource)
        if (delegate != null) {
            delegates.add(delegate)
        }
    }

    override fun addDelegate(delegate: Controller.Delegate) {
        // Adding the same delegate twice has no effect because `delegates` is a set.
        logger.debug("addDelegate:") { delegate.toString() }

        delegates.add(delegate)
    }

    override fun removeDelegate(delegate: Controller.Delegate) {
        // Removing a delegate that was never added is a no-op.
        logger.debug("removeDelegate:") { delegate.toString() }

        delegates.remove(delegate)
    }

    /**
     * Returns a snapshot, so callers cannot change the registered set through it.
     */
    override fun delegates(): Set<Controller.Delegate> = delegates.toSet()

    /**
     * Called by the tracking controller for every tracking event; the supervisor sees each event,
     * but bundles go out only while a trip is stored.
     */
    override fun onUpdate(event: Event) {
        logger.trace { "onUpdate(event:)" }

        supervisor?.onUpdate(event)

        // Events that arrive after `stopTracking` cleared the trip still reach a remaining
        // supervisor but never trigger a bundle upload.
        if (!isCheckedIn()) return

        // `bundleToSend` yields null when nothing is due; otherwise the bundle and its last-sent
        // marker go to the non-suspending upload below.
        bundlePackager?.bundleToSend(context)?.let { sendTrackingBundleRequest(it) }
    }

    /**
     * Returns valid AccessToken or throws
     */
    @Throws(ErrorException::class)
    private fun checkAccessToken(): String {
        // Throws `UserNotLoggedIn` when no token is stored and `AccessTokenExpired` when one is
        // stored but no longer valid; otherwise returns the raw token string.
        logger.trace { "checkAccessToken()" }

        val accessToken: Token? = authorizationManager.accessToken()

        if (accessToken == null) {
            logger.error { "user is not logged in" }
            throw ErrorException(Error(ErrorCode.UserNotLoggedIn))
        } else if (!authorizationManager.isAccessTokenValid()) {
            logger.error { "AccessToken expired" }
            throw ErrorException(Error(ErrorCode.AccessTokenExpired))
        }

        return accessToken.token
    }

    /**
     * Returns the same token as `checkAccessToken` after a further validity check; either failure
     * reaches `checkIn` as an `ErrorException` and becomes `onCheckInFailed`.
     */
    @Throws(ErrorException::class)
    private fun checkAccessTokenForCheckIn(): String {
        logger.trace { "checkAccessTokenForCheckIn()" }

        val accessToken: String = checkAccessToken()

        if (!authorizationManager.isAccessTokenValid()) {
            logger.error { "AccessToken expired" }
            throw ErrorException(Error(ErrorCode.AccessTokenExpired))
        }

        return accessToken
    }

    /**
     * Blocks the calling thread until stop verification finishes; any thrown error, such as
     * missing coordinates, no matching nearby stop or a stop outside the area of validity, gives
     * false.
     */
    override fun isCheckInAllowedAtStop(stop: Stop): Boolean {
        logger.debug { "isCheckInAllowedAtStop($stop)" }

        return runCatching { runBlocking { checkCheckInStop(stop) } }.isSuccess
    }

    /**
     * The nearby-stops cache is read at entry so the final log shows the list the user picked
     * from, even if a later `getNearbyStops` overwrites it.
     */
    override fun checkIn(withData: CheckInData) {
        val nearbyStopsInCache = Cache.previousGetNearbyStops
        logger.info { "checkIn($withData)" }

        // The configuration is rebuilt from the check-in's common options before anything else,
        // which may also swap `trackingController` used for the stop lookup below.
        updateConfig(withData)

        // A missing or expired token ends the check-in at once, before the running flag is set.
        val accessToken = try {
            checkAccessTokenForCheckIn()
        } catch (error: ErrorException) {
            callDelegates { it.onCheckInFailed(error.error) }

            return
        }

        // A second check-in while one is in progress is only logged; its caller gets no delegate
        // callback.
        if (storage.isCheckInRunning) {
            logger.error { "Detected running checkIn request. Dismissing new checkIn request." }
            return
        }
        // The flag is set before launching and cleared only in `invokeOnCompletion`, which runs
        // after every early return and after an exception.
        storage.isCheckInRunning = true

        // The background task covers the whole coroutine and is ended in the same completion
        // handler as the flag.
        val backgroundTask = requestBackgroundTask("net.belteria.cibo.checkin")

        scope.launch {
            // Returns the first failing check as an error plus a log message, or null when all
            // checks pass.
            val permissionError =
                withContext(Dispatchers.Default) { checkCheckInPermissions() }

            if (permissionError != null) {
                // Passing the message makes `callDelegates` log it as an error before notifying.
                callDelegates(permissionError.second) { it.onCheckInFailed(permissionError.first) }

                return@launch
            }

            // Notification permission is requested only once location checks have passed.
            getNotificationHelper().requestPermission()

            // Verification yields the stop as found near its coordinates; a failure is reported to
            // delegates and ends the check-in.
            val stopInfo = try { checkCheckInStop(withData.stop) } catch (error: ErrorException) {
                callDelegates { it.onCheckInFailed(error.error) }

                return@launch
            }

            // Options sent with the check-in: the stop's `omc` value, the library version and,
            // only when the stop has nets, those nets as a JSON array under `stop_nets`.
            val commonOptions = buildList {
                add(net.belteria.cibo.http.models.CommonOption(key = "stop_omc", value = stopInfo.omc.toString()))
                add(net.belteria.cibo.http.models.CommonOption(key = "lib_version", value = "3.0.3"))

                stopInfo.nets?.let { nets ->
                    val nets = Json.encodeToString(ListSerializer(Event.StopInfo.Net.serializer()), nets)
                    add(net.belteria.cibo.http.models.CommonOption(key = "stop_nets", value = nets))
                }
            }

            // The payload uses the stop found by the lookup rather than the one passed in by the
            // caller.
            val checkInData = withData.copy(stop = stopInfo.toStop())

            val payload = checkInData.toCheckInPayload(commonOptions)

            // `sendCheckInRequest` has already informed the delegates when it returns null, so the
            // coroutine just ends.
            val checkInResponse = sendCheckInRequest(payload, accessToken) ?: return@launch

            val ticket = Ticket.fromCheckInResponse(checkInResponse)

            // On a failed confirmation `sendCheckInConfirmed` has already sent a cancellation and
            // reported the error, so nothing is stored.
            val checkInConfirmed = sendCheckInConfirmed(ticket.tripId, accessToken)

            if (!checkInConfirmed) return@launch

            // The trip is stored only after confirmation, which is when `isCheckedIn` turns true;
            // the token saved here is what `loginInternal` later compares a new token's subject
            // against.
            val currentTrip = CurrentTrip(
                checkInPayload = payload,
                response = checkInResponse,
                token = authorizationManager.accessToken()?.token
            )
            storage.currentTrip = currentTrip

            callDelegates { it.onDidCheckIn(checkInData, ticket) }

            // The start event takes its location from the first payload coordinate, so the payload
            // must carry at least one coordinate or `first()` throws.
            val event = Event(
                action = Event.Action.Start,
                tripId = ticket.tripId,
                location = Event.Location(
                    wgs84 = currentTrip.checkInPayload.coord.first(),
                    source = "checkin"
                ),
                stopInfo = listOf(stopInfo)
            )

            // Starts tracking and the supervisor, or only rechecks permissions when both are
            // already running.
            startTracking(currentTrip, event)

            logger.info("CheckIn") { "Previous GetNearbyStops: $nearbyStopsInCache" }

        }.invokeOnCompletion {
            // Runs however the coroutine ended, so a failed or refused check-in never leaves the
            // flag set.
            storage.isCheckInRunning = false

            backgroundTask.endBackgroundTask()
        }
    }

    /**
     * Every outcome reaches `callback`: null once the backend cancelled the trip, otherwise an
     * error.
     */
    override fun cancelCheckIn(callback: (error: Error?) -> Unit) {
        logger.info { "cancelCheckIn(callback:)" }

        // Any token failure, including an expired token, is reported as `UserNotLoggedIn`.
        val accessToken = try {
            checkAccessToken()
        } catch (error: ErrorException) {
            callback(Error(ErrorCode.UserNotLoggedIn))

            return
        }

        if (!isCheckedIn()) {
            callback(Error(ErrorCode.NoActiveCheckIn))

            return
        }

        // A stored trip without a ticket trip id is reported the same way as having no trip.
        val tripId = storage.currentTrip?.ticket?.tripId ?: run {
            callback(Error(ErrorCode.NoActiveCheckIn))

            return
        }

        // The supervisor is paused before the cancel request so that it cannot start a check-out
        // meanwhile, and resumed if the cancel fails.
        supervisor?.pause()

        // The request runs asynchronously, so the callback may fire after this method has
        // returned.
        scope.launch { cancelCheckInRequest(tripId, accessToken, callback) }
    }

    /**
     * Shared by the public overloads and the supervisor; returns the launched check-out job, or
     * null when the check-out was refused, and each refusal is reported to delegates only if
     * `isUserInitiated` ends up true.
     */
    private fun checkOut(
        stop: Stop,
        checkOutType: CheckOut.Payload.CheckOutType,
        checkOutDate: DateTime = DateTime(),
        notification: Notification? = null,
        isUserInitiated: Boolean = true,
    ): Job? {

        val currentTrip = storage.currentTrip
        val currentTicket = currentTrip?.ticket

        // Before a first attempt has recorded `checkOutInfo`, the flag is forced to true. For
        // example, a supervisor-driven call with `isUserInitiated = false` still reports errors on
        // its first attempt, and only a repeat attempt with the same flag stays silent.
        val isUserInitiated = storage.currentTrip?.checkOutInfo == null || isUserInitiated

        if (currentTrip != null && currentTicket != null) {
            // A stop without coordinates cannot be matched against nearby stops, so the check-out
            // is refused.
            val coordinate = stop.wgs84 ?: run {
                val error = Error(
                    code = ErrorCode.StopNotMatchingCoordinate,
                    location = ErrorLocation.CheckOut,
                    cause = Error(ErrorCode.InternalError.code, "Stop is missing lat / lon values.")
                )

                logger.error("CheckOut") { "Can not verify stop '${stop.name}' (${stop.globalId}) because no coordinates have been specified" }

                if (isUserInitiated) {
                    callDelegates { it.onCheckOutFailed(error) }
                }

                return null
            }

            // Looks up stops within a fuzzy radius of 1000.0 around the coordinate and keeps the
            // first one whose id, or one of whose area ids, equals the stop's global id.
            val stopInfo = trackingController.gisProvider.stopProvider.getNearbyStops(coordinate, 1000.0)
                .stops
                .firstOrNull { nearbyStop -> nearbyStop.id == stop.globalId || nearbyStop.areas.any { area -> area.id == stop.globalId } }
                ?.toStopInfo()

            if (stopInfo == null) {
                logger.error("CheckOut") { "Could not find stop ${stop.globalId} near specified coordinate $coordinate" }

                val error = Error(code = ErrorCode.StopNotMatchingCoordinate, location = ErrorLocation.CheckOut)

                if (isUserInitiated) {
                    callDelegates { it.onCheckOutFailed(error) }
                }

                return null
            }

            // Stop verification comes before the token check and the running flag, so a rejected
            // stop never sets the flag.
            val accessToken = try {
                checkAccessToken()
            } catch (error: ErrorException) {
                if (isUserInitiated) callDelegates { it.onCheckOutFailed(error.error) }

                return null
            }

            // Only one check-out runs at a time; a concurrent one is logged and returns null
            // without notifying delegates.
            if (storage.isCheckOutRunning) {
                logger.error { "Detected running checkOut request. Dismissing new checkOut request." }

                return null
            }
            storage.isCheckOutRunning = true

            // Only the first attempt records checkOutInfo, stamped with its check-out date, and
            // hands the updated trip to the supervisor. Later attempts keep that record, and the
            // public checkOut overloads feed its stop, type and date back in.
            if (currentTrip.checkOutInfo == null) {
                // `currentTrip` keeps the trip as read before this copy, so later checks of
                // `currentTrip.checkOutInfo == null` still see the first attempt.
                val trip = currentTrip.copy(
                    checkOutInfo = CheckOutInfo(
                        type = checkOutType,
                        dateTime = checkOutDate,
                        stop = stop,
                        notification = notification ?: Notification.create(NotificationCode.CheckOutStarted, true, stop)
                    )
                )
                storage.currentTrip = trip
                supervisor?.setTrip(trip)
            }

            // Parent stop name and id are preferred over the stop's own; `coordinate` must be
            // non-null or `!!` throws.
            val payload = CheckOut.Payload(
                stopName = stopInfo.parentName ?: stopInfo.name.orEmpty(),
                stopId = stopInfo.parentId ?: stopInfo.id.orEmpty(),
                coord = listOf(stopInfo.coordinate!!),
                tripId = currentTicket.tripId,
                commitdate = checkOutDate,
                checkOutType = checkOutType,
                jp = CheckOut.Payload.JourneyPlanner.JourneyPlannerResult,
                commonOptions = buildList {
                    add(net.belteria.cibo.http.models.CommonOption(key = "lib_version", value = "3.0.3"))
                    add(net.belteria.cibo.http.models.CommonOption(key = "stop_omc", value = stopInfo.omc.toString()))

                    stopInfo.nets?.let { nets ->
                        val array = Json.encodeToString(
                            ListSerializer(Event.StopInfo.Net.serializer()),
                            nets
                        )
                        add(net.belteria.cibo.http.models.CommonOption(key = "stop_nets", value = array))
                    }
                })

            // The check-out info enters the bundle here only for a first attempt of type
            // `SelectedStopList`; supervisor-driven check-outs add theirs in the `startSupervisor`
            // callback.
            if (currentTrip.checkOutInfo == null && payload.checkOutType == CheckOut.Payload.CheckOutType.SelectedStopList) {
                bundleBuilder?.addCheckOutInfo(
                    Bundle.CheckOutInfo(
                        datetime = DateTime(),
                        checkOutType = payload.checkOutType.value,
                        action = Bundle.CheckOutInfo.Action.CheckOut
                    )
                )
            }

            val backgroundTask = requestBackgroundTask("net.belteria.cibo.checkout")

            // The stop event is added before packaging, so the check-out bundle includes it.
            bundleBuilder?.addEvent(Event(action = Event.Action.Stop, stopInfo =
                listOf(stopInfo), location = Event.Location(source = "checkout", wgs84 = stopInfo.coordinate),
            ))

            // Built with `isCheckOut = true` before tracking is paused; may be null when no
            // packager exists, as after a resume with a pending check-out.
            val bundleInfos = bundlePackager?.bundleToSend(context, isCheckOut = true)

            // Detaches the listener and stops the builder so no new events or bundles arrive while
            // the check-out request runs.
            pauseTracking()

            // `isFirstCheckOut` comes from the pre-update snapshot, so it is true exactly when
            // this call created `checkOutInfo`.
            val job = scope.launch {
                checkOutJob(
                    bundleInfos = bundleInfos,
                    accessToken = accessToken,
                    notifyOnErrors = isUserInitiated,
                    checkOutPayload = payload,
                    isFirstCheckOut = currentTrip.checkOutInfo == null,
                    checkOutStop = stopInfo,
                    checkOutDate = checkOutDate,
                    currentTrip = currentTrip
                )
            }
            // Clears the running flag and ends the background task once the check-out job has
            // finished, whether it succeeded, failed or was cancelled.
            job.invokeOnCompletion {
                storage.isCheckOutRunning = false

                backgroundTask.endBackgroundTask()
            }

            return job
        } else {
            // With no trip or ticket, tracking is torn down fully so no stale tracking state
            // remains.
            logger.error("CheckOut") { "current ticket not found" }

            stopTracking()

            val error = Error(code = ErrorCode.InternalError, location = ErrorLocation.CheckOut)

            if (isUserInitiated) {
                callDelegates { it.onCheckOutFailed(error) }
            }

            return null
        }
    }

    /**
     * A recorded `checkOutInfo` is reused with its stop, type, date and notification; otherwise
     * the stop of the last `StopFound` event, or the check-in stop when there is none, is checked
     * out as `SelectedStopList`.
     */
    override fun checkOut() {
        logger.info { "checkOut()" }

        if (!isCheckedIn()) {
            logger.error { "User is not checked in." }

            return
        }

        val checkInData = getCurrentCheckInData()

        if (checkInData == null) {
            logger.error { "No CheckInData found" }

            return
        }

        val stopFoundEvent = bundleBuilder?.events?.lastOrNull { it.action == Event.Action.StopFound }
        val checkOutStop = stopFoundEvent?.stopInfo?.firstOrNull()?.toStop() ?: checkInData.stop

        logger.info { "CheckOut at last stop_found: $checkOutStop" }

        val checkOutInfo = storage.currentTrip?.checkOutInfo

        if (checkOutInfo != null) {
            checkOut(
                stop = checkOutInfo.stop,
                checkOutType = checkOutInfo.type,
                checkOutDate = checkOutInfo.dateTime,
                notification = checkOutInfo.notification,
            )
        } else {
            checkOut(checkOutStop, CheckOut.Payload.CheckOutType.SelectedStopList)
        }
    }

    /**
     * Once a check-out has been recorded, the given stop is ignored and the recorded stop, type
     * and date are sent again.
     */
    override fun checkOut(stop: Stop) {
        logger.info { "checkOut($stop)" }

        val checkOutInfo = storage.currentTrip?.checkOutInfo

        if (checkOutInfo != null) {
            checkOut(checkOutInfo.stop, checkOutInfo.type, checkOutInfo.dateTime)
        } else {
            val nearbyStops = Cache.previousGetNearbyStops

            // A stop that appeared in the last `getNearbyStops` result counts as picked from the
            // list; any other stop counts as typed in by name.
            val checkOutType = when {
                nearbyStops.any { it.globalId == stop.globalId } -> CheckOut.Payload.CheckOutType.SelectedStopList
                else -> CheckOut.Payload.CheckOutType.NameInput
            }

            checkOut(stop, checkOutType)
        }
    }

    /**
     * Stays true while a check-out is pending, because the trip is kept until `stopTracking`
     * clears it.
     */
    override fun isCheckedIn(): Boolean {
        logger.trace { "isCheckedIn()" }

        return storage.currentTrip != null
    }

    /**
     * Restores a stored trip after restart: callback false when no trip exists or the backend
     * reports no entitlement, true once delegates have been told the trip is active.
     */
    override fun resumeCurrentTrip(callback: ((resumed: Boolean) -> Unit)?) {
        scope.launch {
            val currentTrip = storage.currentTrip ?: run {
                callback?.invoke(false)

                return@launch
            }

            logger.info { "resumeCurrentTrip()" }

            val checkInData = CheckInData.fromCheckInPayload(currentTrip.checkInPayload)

            val ticket = currentTrip.ticket

            // Only an explicit missing entitlement ends the trip; errors while checking keep it
            runCatching {
                // A failed entitlement request yields null, so `!!` throws; that exception and
                // token errors from `checkAccessToken` are swallowed by `runCatching` and the trip
                // resumes.
                val entitlement = httpClient.getEntitlement(checkAccessToken()).getOrNull()!!

                if (!entitlement.hasEntitlement) {
                    // Tearing down here also clears the stored trip, so later `isCheckedIn` calls
                    // return false.
                    stopTracking()

                    callback?.invoke(false)

                    return@launch
                }
            }

            // Rebuilds the configuration from the stored check-in options, as `checkIn` did
            // originally.
            updateConfig(checkInData = checkInData)

            callDelegates { it.onDidCheckIn(checkInData, ticket) }

            callback?.invoke(true)

            // With a pending check-out only a builder and supervisor are recreated, without
            // restarting tracking; if a builder already exists nothing is recreated.
            if (currentTrip.checkOutInfo != null) {
                if (bundleBuilder == null) {
                    bundleBuilder = BundleBuilder(context, ticket.tripId)

                    startSupervisor(currentTrip = currentTrip, previousEvents = bundleBuilder?.events ?: listOf())
                }
            } else {
                // Without a pending check-out, tracking restarts with a `Resume` event;
                // `startTracking` only rechecks permissions if tracking and supervisor are already
                // running.
                val event = Event(action = Event.Action.Resume, tripId = ticket.tripId)
                startTracking(currentTrip, event)
            }
        }
    }

    override fun getServerTimeDifference(callback: (milliseconds: Int) -> Unit) {
        logger.debug { "getServerTimeDifference(callback:)" }

        scope.launch {
            // The host info result is not read; the reported delta comes from
            // `config.timeDifference`, or 0 when it is unset.
            httpClient.getServiceHostInfo()

            val delta = config.timeDifference ?: 0

            callback(delta)
        }
    }

    /**
     * While a check-out is pending the callback gets only the check-out stop; otherwise nearby
     * stops are looked up on a background dispatcher.
     */
    override fun getNearbyStops(callback: (stops: List<Stop>?, error: Error?) -> Unit) {
        logger.debug { "getNearbyStops(callback:)" }

        scope.launch {
            val checkOutStop = storage.currentTrip?.checkOutInfo?.stop

            if (checkOutStop != null) {
                callback(listOf(checkOutStop), null)

                return@launch
            }

            var stops: List<Stop> = emptyList()
            var error: Error? = null

            withContext(Dispatchers.Default) {
                // Calls the function-level `getNearbyStops`, not this method; its error lambda
                // captures the error for the callback.
                stops = getNearbyStops(this@ControllerImpl, error = { error = it })
            }

            var lastTrackedStop: Stop? = null

            if (config.getNearbyStops.addLastTrackedStop) {
                lastTrackedStop = bundleBuilder?.events
                    ?.lastOrNull { it.action == Event.Action.StopFound }
                    ?.stopInfo
                    ?.firstOrNull()
                    ?.toStop()

                // The last tracked stop is moved to the front and removed elsewhere by its id (the
                // tracked stop has no distance, so it never equals the listed one). An empty result
                // is left empty rather than replaced by that stop alone.
                if (stops.isNotEmpty() && lastTrackedStop != null) {
                    // Example: stops [A, B, C] with B last tracked become [B, A, C], where the
                    // leading B is the tracked copy.
                    stops = listOf(lastTrackedStop) + stops.filter { it.globalId != lastTrackedStop.globalId }
                }
            }

            // The result is cached even when it is empty or came with an error; `checkIn` logs it
            // and `checkOut(stop)` uses it to choose the check-out type.
            Cache.previousGetNearbyStops = stops

            logger.info("GetNearbyStops") { "stops: $stops, error: $error" }

            callback(stops, error)
        }
    }

    /**
     * Returns the stored token without checking expiry, unlike `checkAccessToken`.
     */
    override val accessToken: String?
        get() {
            logger.trace { "getAccessToken()" }

            return authorizationManager.accessToken()?.token
        }

    /**
     * Without an active trip token the login is passed straight through; with one, the new token
     * must carry the same JWT subject.
     */
    @Throws(ErrorException::class)
    private fun loginInternal(accessToken: String, expiresIn: Long) {
        logger.trace { "loginInternal(accessToken:,expiresIn:)" }

        val currentToken = storage.currentTrip?.token

        if (currentToken == null) return authorizationManager.login(accessToken, expiresIn)

        val currentJwt = runCatching { JWT.parse(currentToken) }.getOrNull()
        val newJwt = runCatching { JWT.parse(accessToken) }.getOrNull()

        // If either token cannot be parsed as JWT the comparison is skipped and the login goes
        // ahead; only two parsed tokens with different `sub` values are refused.
        if (currentJwt != null && newJwt != null && currentJwt.payload.sub != newJwt.payload.sub) {
            throw ErrorException(Error(ErrorCode.NonMatchingProfileIdForActiveCheckIn))
        } else {
            authorizationManager.login(accessToken, expiresIn)
        }
    }

    /**
     * Returns null and calls `onDidLogin` on success; on a subject mismatch or login error, calls
     * `onLoginFailed` and returns the error. Exceptions other than `ErrorException` are not
     * caught.
     */
    override fun setAccessToken(accessToken: String, expiresIn: Long): Error? {
        logger.trace { "setAccessToken()" }

        return try {
            loginInternal(accessToken, expiresIn)
            callDelegates { it.onDidLogin() }

            null
        } catch(error: ErrorException) {
            logger.error(error) { "Login failed" }

            callDelegates { it.onLoginFailed(error.error) }

            error.error
        }
    }

    override fun deleteAccessToken() {
        logger.trace { "deleteAccessToken()" }

        // Logout runs only when logged in, but delegates are told `onDidLogout` either way; the
        // stored trip is left untouched.
        if (authorizationManager.isLoggedIn()) {
            authorizationManager.logout()
        }

        callDelegates { it.onDidLogout() }
    }

    override fun getCurrentCheckInData(): CheckInData? {
        logger.trace { "getCurrentCheckInData()" }

        // Rebuilds the check-in data from the stored payload; null when no trip is stored.
        return storage.currentTrip?.checkInPayload?.let(CheckInData.Companion::fromCheckInPayload)
    }

    override fun getCurrentTicket(): Ticket? {
        logger.trace { "getCurrentTicket()" }

        val currentTrip = storage.currentTrip ?: return null

        val ticket = currentTrip.ticket

        // A pending check-out is exposed on the ticket with its date and stop.
        val pendingCheckOut = currentTrip.checkOutInfo?.run {
            PendingCheckOut(dateTime = dateTime, stop = stop)
        }

        // An invalid ticket under the server time difference, or a pending check-out, gets the
        // configured invalid QR image in place of its own; for example, a valid ticket with
        // check-out started is still shown with the invalid image.
        return if (!ticket.isValid(config.timeDifference) || pendingCheckOut != null) {
            ticket.copy(
                qrCodeImage = config.invalidQrCodeImage,
                pendingCheckOut = pendingCheckOut
            )
        } else {
            ticket
        }
    }

    private suspend fun sendCheckInRequest(
        payload: CheckIn.Payload,
        accessToken: String
    ): CheckIn.Response? {
        logger.trace { "sendCheckInRequest(payload:,accessToken:)" }

        // The request result is a `Result`; its failure is expected to hold an `ErrorException`
        // whose error is reported.
        val ticketResponse = httpClient.checkIn(payload, accessToken)

        var error = (ticketResponse.exceptionOrNull() as ErrorException?)?.error

        error?.let {
            // Server error code -1064 is reported as InvalidTrafficNetwork, with the original
            // error kept as cause.
            if (it.code == -1064) {
                error = Error(
                    code = ErrorCode.InvalidTrafficNetwork,
                    location = ErrorLocation.CheckIn,
                    cause = it
                )
            }
        }

        // Any error, mapped or not, is logged, reported as `onCheckInFailed` and turns into null
        // so the caller stops.
        error?.let { checkInError ->
            callDelegates("CheckIn failed! $checkInError") { it.onCheckInFailed(checkInError) }

            return null
        }

        return ticketResponse.getOrNull()
    }

    /**
     * Returns true when the backend accepted the confirmation or cancellation; `cancel` selects
     * which of the two is sent.
     */
    private suspend fun sendCheckInConfirmed(
        tripId: String,
        accessToken: String,
        cancel: Boolean = false,
    ): Boolean {
        logger.trace { "sendCheckInConfirmed(tripId:,accessToken:)" }

        val payload = CheckInConfirmed.Payload(tripId = tripId, cancellation = cancel)

        val checkInConfirmedResponse = httpClient.confirmCheckIn(payload, accessToken)

        if (checkInConfirmedResponse.isSuccess) {
            if (cancel) logger.debug { "Check-In cancelled." }

            return true
        } else {
            val error = (checkInConfirmedResponse.exceptionOrNull() as ErrorException).error

            if (cancel) {
                logger.error(error.message) { "Cancel Check-In failed." }

                return false
            } else {
                // A failed confirmation sends one cancellation for the same trip, which with
                // `cancel = true` only logs its own failure, so the recursion goes one level deep;
                // delegates then get the original confirmation error.
                sendCheckInConfirmed(tripId, accessToken, true)

                callDelegates("CheckInConfirmed failed! $error") { it.onCheckInFailed(error) }

                return false
            }
        }
    }

    /**
     * Cancels the trip at the backend; on success tracking stops and the trip is dropped, and the
     * callback gets null.
     */
    private suspend fun cancelCheckInRequest(
        tripId: String,
        accessToken: String,
        callback: (error: Error?) -> Unit
    ) {
        logger.trace { "cancelCheckInRequest(tripId:,accessToken:)" }

        // Uses the confirm endpoint with `cancellation = true`, the same request
        // `sendCheckInConfirmed` sends after a failed confirmation.
        val payload = CheckInConfirmed.Payload(tripId = tripId, cancellation = true)

        val result = httpClient.confirmCheckIn(payload, accessToken)

        if (result.isSuccess) {
            logger.debug { "Check-In cancelled." }

            // Tracking teardown also clears the stored trip, so the callback fires with the trip
            // already gone.
            stopTracking()

            callback(null)
        } else {
            val error = (result.exceptionOrNull() as ErrorException).error

            logger.error(error.message) { "Cancel Check-In failed." }

            // The trip goes on, so the supervisor paused for the cancel watches it again.
            supervisor?.resume()

            callback(error)
        }
    }

    private suspend fun fetchMyTickets(
        index: Int,
        maxNumber: Int,
        from: String,
        to: String,
        error: (ErrorException) -> Unit,
        accessToken: String,
        callback: (myTickets: List<MyTicket>?, error: Error?) -> Unit
    ) {
        // Date range and paging values go to the backend unchanged.
        val payload = MyTickets.Payload(from = from, to = to, index = index, maxNumber = maxNumber)

        // Success maps each ticket into `MyTicket` and passes a null error; failure goes only to
        // the `error` lambda, never to `callback`.
        httpClient.getMyTickets(payload, accessToken)
            .onSuccess { response -> callback(response.myTickets?.map { MyTicket.fromRequestData(it) }, null) }
            .onFailure { error(it as ErrorException) }
    }

    private suspend fun fetchCiBoTicketDetails(
        ticketOrderID: Long,
        error: (ErrorException) -> Unit,
        accessToken: String,
        callback: (ticketDetails: CiBoTicketDetails?, error: Error?) -> Unit
    ) {
        val payload = net.belteria.cibo.http.models.CiBoTicketDetails.Payload(ticketOrderID)

        // Success hands the response's ticket details to `callback` with a null error; failure
        // goes only to the `error` lambda.
        httpClient.getCiBoTicketDetails(payload, accessToken)
            .onSuccess { callback(it.ticketDetails, null) }
            .onFailure { error(it as ErrorException) }
    }

    private fun sendTrackingBundleRequest(
        bundleInfos: Pair<Bundle, BundleBuilder.LastSentInfo>
    ) {
        logger.trace { "sendTrackingBundleRequest(infos:, isCheckOut:)" }

        // Without a stored token nothing is sent; the token's expiry is not checked here.
        val accessToken = authorizationManager.accessToken() ?: return

        // Pausing before the launch keeps later `onUpdate` calls from producing another bundle
        // while this one is in flight.
        bundlePackager?.pause()

        val backgroundTask = requestBackgroundTask("net.belteria.cibo.sendTrackingBundle")

        // The returned error is not used here; the suspending overload has already stored the
        // retry delay.
        scope.launch { sendTrackingBundleRequest(bundleInfos, accessToken.token) }
            .invokeOnCompletion {
                backgroundTask.endBackgroundTask()
            }
    }

    /**
     * Returns an error or null on success
     */
    internal suspend fun sendTrackingBundleRequest(
        bundleInfos: Pair<Bundle, BundleBuilder.LastSentInfo>,
        accessToken: String,
    ): Error? {
        logger.trace { "sendTrackingBundleRequest(infos:,accessToken:)" }

        // Paused for the duration of the request and resumed after it, whatever the outcome.
        bundlePackager?.pause()

        val trackingBundleResult = httpClient.postTrackingBundle(bundleInfos.first, accessToken)

        bundlePackager?.resume()

        if (trackingBundleResult.isSuccess) {
            // Recording the last-sent marker only after success means a failed bundle's data is
            // offered again next time.
            bundleBuilder?.lastSentInfo = bundleInfos.second

            return null
        } else {
            val error = (trackingBundleResult.exceptionOrNull() as ErrorException).error

            // After a failure the packager's `waitUntil` is set to `DateTime().plus(300)`, so no
            // new bundle is produced before that time.
            bundlePackager?.waitUntil = DateTime().plus(300)

            return error
        }
    }

    /**
     * Inform all delegates and the LoggingDelegate
     */
    internal fun callDelegates(log: String? = null, func: (Controller.Delegate) -> Unit) {
        // A log message is written as an error before any delegate is called.
        if (log != null) {
            logger.error { log }
        }

        // log first
        func(LoggingDelegate)

        // Each delegate runs under its own try, so one throwing delegate does not stop the rest;
        // `LoggingDelegate` above is called outside that try.
        delegates.toSet().forEach { delegate ->
            try {
                func(delegate)
            } catch (e: Throwable) {
                logger.error(e) { "Exception while informing delegate $delegate" }
            }
        }
    }

    override fun getOrderWindows(callback: (orderWindows: List<OrderWindow>?, error: Error?) -> Unit) {
        logger.debug { "getOrderWindows()" }

        // Token failures are reported synchronously through the callback before anything is
        // launched.
        val accessToken = try {
            checkAccessToken()
        } catch(error: ErrorException) {
            callback(null, error.error)

            return
        }

        scope.launch {
            // Requests order windows for 30 days.
            val payload = OrderWindowApi.Payload(days = 30)

            val result = httpClient.getOrderWindows(payload, accessToken)

            // On failure the list is null and the error set; on success the mapped list is ordered
            // by each item's `hashCode`.
            callback(
                result.getOrNull()?.orderWindows
                    ?.map { OrderWindow.fromRequestData(it) }
                    ?.sortedBy { it.hashCode() },
                (result.exceptionOrNull() as ErrorException?)?.error
            )
        }
    }

    override fun getMyTickets(
        orderWindowId: Long,
        callback: (myTickets: List<MyTicket>?, orderWindowId: Long?, error: Error?) -> Unit
    ) {
        logger.debug { "getMyTickets($orderWindowId)" }

        // The order window id is echoed back in every callback, including token failures.
        val accessToken = try {
            checkAccessToken()
        } catch (error: ErrorException) {
            callback(null, orderWindowId, error.error)

            return
        }

        scope.launch {
            // Only the order window id is sent; the result is mapped and ordered the same way as
            // in `getOrderWindows`.
            val payload = MyTickets.Payload(orderWindowId = orderWindowId)

            val result = httpClient.getMyTickets(payload, accessToken)

            callback(
                result.getOrNull()?.myTickets
                    ?.map { MyTicket.fromRequestData(it) }
                    ?.sortedBy { it.hashCode() },
                orderWindowId,
                (result.exceptionOrNull() as ErrorException?)?.error
            )
        }
    }

    override fun getMyTickets(
        from: String,
        to: String,
        index: Int,
        maxNumber: Int,
        callback: (myTickets: List<MyTicket>?, error: Error?) -> Unit
    ) {
        logger.debug { "getMyTickets($from, $to, $index, $maxNumber)" }

        // Token failures reach the callback synchronously; otherwise `fetchMyTickets` reports
        // success or failure through the same callback.
        val accessToken = try {
            checkAccessToken()
        } catch (error: ErrorException) {
            callback(null, error.error)

            return
        }

        scope.launch {
            fetchMyTickets(index, maxNumber, from, to, error = {
                callback(null, it.error)
            }, accessToken, callback)
        }
    }

    override fun getBestPrice(
        from: String,
        to: String,
        callback: (bestPrices: List<BestPriceResult>?, error: Error?) -> Unit
    ) {
        logger.debug { "getBestPrice($from, $to)" }

        val accessToken = try {
            checkAccessToken()
        } catch(error: ErrorException) {
            callback(null, error.error)

            return
        }

        scope.launch {
            val bestPrices = httpClient.getBestPrice(BestPrice.Payload(from, to), accessToken)

            val bestPricesError = (bestPrices.exceptionOrNull() as ErrorException?)?.error

            // `mapNotNull` drops any entry that `BestPriceResult.fromResponse` cannot convert.
            val bestPricesResult = bestPrices.getOrNull()?.bestPriceResult?.mapNotNull {
                BestPriceResult.fromResponse(it)
            }

            callback(bestPricesResult, bestPricesError)
        }
    }

    override fun getCiBoTicketDetails(
        ticketOrderID: Long,
        callback: (ticketDetails: CiBoTicketDetails?, error: Error?) -> Unit
    ) {
        logger.debug { "getCiBoTicketDetails($ticketOrderID)" }

        val accessToken = try {
            checkAccessToken()
        } catch (error: ErrorException) {
            callback(null, error.error)

            return
        }

        scope.launch {
            // Failures are routed through the `error` lambda, which passes them on as a null
            // result with the error.
            fetchCiBoTicketDetails(ticketOrderID, error = {
                callback(null, it.error)
            }, accessToken, callback)
        }
    }

    override fun getTicketDetails(
        ticketId: Long,
        callback: (ticketDetails: MyTicket?, error: Error?) -> Unit
    ) {
        logger.debug { "getTicketDetails($ticketId)" }

        val accessToken = try {
            checkAccessToken()
        } catch (error: ErrorException) {
            callback(null, error.error)

            return
        }

        scope.launch {
            val ticketDetails = httpClient.getTicketDetails(TicketDetails.Payload(ticketId), accessToken)

            // A response without a ticket yields a null ticket together with a null error.
            callback(
                ticketDetails.getOrNull()?.ticket?.run(MyTicket.Companion::fromRequestData),
                (ticketDetails.exceptionOrNull() as ErrorException?)?.error
            )
        }
    }

    override fun getAttributeList(
        usage: Int,
        callback: (attributeList: List<Attribute>?, error: Error?) -> Unit
    ) {
        logger.debug { "getAttributeList($usage)" }

        // The token is checked even when the result could come from the cache.
        val accessToken = try {
            checkAccessToken()
        } catch (error: ErrorException) {
            callback(null, error.error)

            return
        }

        // Get cached
        val attributes = Cache.attributes[usage]

        // A cache hit calls back synchronously on the caller's thread before returning; a miss
        // calls back later from the coroutine.
        if (attributes != null) {
            callback(attributes, null) // Success :)
        } else {
            scope.launch {
                val attributeList = httpClient.getAttributeList(AttributeList.Payload(usage), accessToken)

                val attributeListError = (attributeList.exceptionOrNull() as ErrorException?)?.error

                val attributeListResult = attributeList.getOrNull()?.attributes?.map {
                    Attribute(
                        id = it.id,
                        key = it.key,
                        description = it.description,
                        usage = it.usage
                    )
                }

                // Save to cache if result is not null
                attributeListResult?.let { Cache.attributes[usage] = it }

                callback(attributeListResult, attributeListError)
            }
        }
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        logger.debug { "handleNotificationAction($notificationCode, $actionCode)" }

        // Maps the action code to a text for the bundle event; any unknown action code is recorded
        // as 'ok'.
        val eventType = when (actionCode) {
            Notification.Action.continueJourney.code -> "User selected 'continue journey' (Code $notificationCode)"
            Notification.Action.checkOut.code -> "User selected 'check out' (Code $notificationCode)"
            else -> "User selected 'ok' (Code $notificationCode)"
        }

        // The user's choice is recorded in the bundle before the supervisor acts on it.
        bundleBuilder?.addEvent(
            Event(
                action = Event.Action.Notification,
                type = listOf(eventType)
            )
        )

        supervisor?.handleNotificationAction(notificationCode, actionCode)
    }

    /**
     * Needs `bundleBuilder` already set; creates a new packager and supervisor for the trip,
     * replacing any previous ones.
     */
    private fun startSupervisor(currentTrip: CurrentTrip, previousEvents: List<Event>) {
        logger.trace { "startSupervisor()" }

        val bundleBuilder = bundleBuilder ?: run {
            logger.error("StartSupervisor") { "BundleBuilder is not initialized!" }

            return
        }

        this.bundlePackager = BundlePackager(
            config = config,
            currentTrip = currentTrip,
            bundleBuilder = bundleBuilder,
            dataVersion = trackingController.gisProvider.dataVersion
        )

        this.supervisor = Supervisor(
            currentTrip = currentTrip,
            gisProvider = trackingController.gisProvider,
            config = config,
            context = context,
            previousEvents = previousEvents
        ) { gisResult, stop ->
            logger.debug { "Received notification: ${gisResult.notification}. stop = $stop" }

            // Read anew on every supervisor result, so once a check-out is recorded neither bundle
            // check-out info nor notifications are added again.
            val checkOutInfoExists = storage.currentTrip?.checkOutInfo != null

            if (!checkOutInfoExists) {
                bundleBuilder.addCheckOutInfo(Bundle.CheckOutInfo.fromResult(gisResult))
            }

            // A result without a notification ends the callback after the check-out info step.
            val notification = gisResult.notification ?: return@Supervisor

            // Display errors are swallowed, so a failing notification helper cannot stop the
            // forced check-out below.
            if (!checkOutInfoExists) runCatching {
                getNotificationHelper().displayNotification(notification.copy(stop = stop))
            }

            if (notification.isForcedCheckOut) {
                // A forced check-out pauses the packager before its event is added, so no regular
                // bundle is produced in between.
                bundlePackager?.pause()
            }

            bundleBuilder.addEvent(
                Event(
                    action = Event.Action.Notification,
                    type = listOf(notification.text)
                )
            )

            // Passes the supervisor's stop, type, date and notification on; `isUserInitiated` from
            // the result matters only for repeat attempts, as described in the private `checkOut`.
            if (notification.isForcedCheckOut) {
                checkOut(
                    stop = stop,
                    checkOutType = gisResult.checkOutType,
                    checkOutDate = gisResult.checkOutDateTime ?: DateTime(),
                    notification = gisResult.notification,
                    isUserInitiated = gisResult.isUserAction
                )
            }
        }
    }

    private suspend fun startTracking(currentTrip: CurrentTrip, event: Event) {
        logger.trace { "startTracking()" }

        val supervisor = supervisor

        // When tracking already runs with a supervisor, only permissions are rechecked and no new
        // builder is created.
        if (trackingController.isRunning && supervisor != null) {
            supervisor.checkPermissions()
            return
        }

        // The new builder is started on the tracking controller and stored before the listener is
        // registered.
        val bundleBuilder = BundleBuilder(context, currentTrip.ticket.tripId)
            .also { it.start(trackingController) }.also { this.bundleBuilder = it }

        trackingController.addListener(this)

        // The supervisor receives the builder's events with the start or resume event appended
        // last.
        val previousEvents: List<Event> = bundleBuilder.events + listOf(event)

        trackingController.start(event)

        startSupervisor(currentTrip, previousEvents)
    }

    /**
     * Stops event collection for the check-out but keeps the tracking controller, supervisor and
     * stored trip, unlike `stopTracking`.
     */
    private fun pauseTracking() {
        logger.debug { "pauseTracking()" }

        trackingController.removeListener(this)
        bundleBuilder?.stop(trackingController)
    }

    /**
     * Full teardown after a finished or cancelled trip; after it `isCheckedIn` is false and every
     * trip object is null.
     */
    internal fun stopTracking() {
        logger.debug { "stopTracking()" }

        // Paused first so that no bundle is produced while the rest is being torn down.
        bundlePackager?.pause()

        trackingController.removeListener(this)
        trackingController.stop()

        supervisor?.stop()
        supervisor = null

        storage.currentTrip = null
        storage.isCheckOutRunning = false

        bundleBuilder?.stop(trackingController)
        // Deletes the builder's collected events once it has been stopped.
        bundleBuilder?.delete()

        bundleBuilder = null
        bundlePackager = null

        // Resets the configuration to one without check-in common options.
        updateConfig(checkInData = null)
    }

    /**
     * Returns the stop found near the given stop's coordinates; throws `StopNotMatchingCoordinate`
     * when coordinates are missing or no nearby stop matches, and `InvalidTrafficNetwork` when the
     * area of validity rejects it.
     */
    @Throws(ErrorException::class)
    private suspend fun checkCheckInStop(stop: Stop): Event.StopInfo {
        val wgs84 = stop.wgs84 ?: run {
            logger.error("CheckIn") { "Can not verify stop '${stop.name}' (${stop.globalId}) because no coordinates have been specified" }

            throw ErrorException(
                Error(
                    code = ErrorCode.StopNotMatchingCoordinate,
                    location = ErrorLocation.CheckIn
                )
            )
        }

        val stopInfo = withContext(Dispatchers.Default) {
            val stopProvider = trackingController.gisProvider.stopProvider

            val stops = stopProvider.getNearbyStops(coordinate = wgs84, maxFuzzyRadius = 1000.0).stops

            // A match on either the stop id or any of its area ids counts, the same rule the
            // private `checkOut` uses.
            stops.firstOrNull { it.id == stop.globalId || it.areas.any { area -> area.id == stop.globalId } }?.toStopInfo()
        }

        if (stopInfo == null) {
            logger.error("CheckIn") { "Could not find stop '${stop.globalId}' near specified coordinate $wgs84" }

            throw ErrorException(
                Error(
                    code = ErrorCode.StopNotMatchingCoordinate,
                    location = ErrorLocation.CheckIn
                )
            )
        }

        // The area-of-validity check runs on the matched stop, not on the one passed in.
        if (!config.areaOfValidity.isAllowedForCheckIn(stopInfo)) {
            val stopName = stopInfo.parentName ?: stopInfo.name
            val stopId = stopInfo.parentId ?: stopInfo.id

            logger.error("CheckIn") { "CheckIn at stop '$stopName' ($stopId) is not allowed." }

            throw ErrorException(
                Error(
                    code = ErrorCode.InvalidTrafficNetwork,
                    location = ErrorLocation.CheckIn
                )
            )
        }

        return stopInfo
    }

    /**
     * Rebuilds the configuration from organization, client and base URL plus the check-in's common
     * options, or none for null.
     */
    private fun updateConfig(checkInData: CheckInData?) {
        val configurationFactory = ConfigurationFactory()

        val newConfig = configurationFactory.create(
            organization = config.organization,
            client = config.client,
            url = config.baseUrl,
            commonOptions = checkInData?.commonOptions ?: emptyList()
        )

        // An equal configuration keeps the current one and its tracking controller.
        if (newConfig == config) return

        // A new tracking controller is created only when the tracking configuration itself
        // differs.
        if (newConfig.trackingConfiguration != config.trackingConfiguration) {
            trackingController = trackingInitFn(newConfig.trackingConfiguration)
        }

        this.config = newConfig
    }

    /**
     * Checks run in order and the first failure wins: location permission 'when in use', then
     * location services enabled, then precise locations; null means all passed.
     */
    internal suspend fun checkCheckInPermissions(): Pair<Error, String>? {
        if (!Permissions.requestLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
            return Pair(
                Error(code = ErrorCode.MissingLocationPermission, location = ErrorLocation.CheckIn),
                "CheckIn requires location authorization status 'When in use'."
            )
        }

        if (!withContext(Dispatchers.Default) { locationServicesEnabled() }) {
            return Pair(
                Error(code = ErrorCode.LocationServicesDisabled, location = ErrorLocation.CheckIn),
                "CheckIn requires location services enabled."
            )
        }

        if (withContext(Dispatchers.Default) { reducedAccuracyLocations() }) {
            return Pair(
                Error(code = ErrorCode.ReducedAccuracyLocations, location = ErrorLocation.CheckIn),
                "CheckIn requires precise locations."
            )
        }

        return null
    }

    /**
     * Builds a new helper on every call with the current notification settings and a snapshot of
     * the delegates.
     */
    internal fun getNotificationHelper() = NotificationHelper(context, config.notifications, delegates())
}
