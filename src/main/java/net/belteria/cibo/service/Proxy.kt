/*
 * Wraps a Controller so that trip actions (check-in, check-out, cancelling, resuming and
 * notification actions) run inside a bound ForegroundService, while queries and token handling go
 * straight to the wrapped controller. The proxy is a delegate both of the wrapped controller and
 * of the service's controller, and it relays each event to its own delegates. Trip actions are
 * launched on the main scope and handed to startService, which either runs them at once or stores
 * them in the connection until onServiceConnected fires. Check-out, check-in failure, successful
 * cancelling and a resume that finds no trip call stopService, which unbinds and forgets the
 * service.
 */
package net.belteria.cibo.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import kotlin.ReplaceWith

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

import net.belteria.cibo.Attribute
import net.belteria.cibo.BestPriceResult
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.CiBoTicketDetails
import net.belteria.cibo.Controller
import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.OrderWindow
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.logger.Logging
import net.belteria.common.util.Permissions
import net.belteria.common.util.requestNotificationPermission

internal class Proxy(
    private val controller: Controller,
    private val config: Configuration,
    private val ctx: Context
) : Controller, Controller.Delegate {
    /**
     * MainScope dispatches on the main thread, so the actions launched here run after the calling
     * method has returned, not inline.
     */
    private val mainScope = MainScope()
    private val logger = Logging.logger("Proxy")

    /**
     * Events from the wrapped controller reach this proxy's delegate methods and are relayed from
     * there.
     */
    init {
        controller.addDelegate(this)
    }

    /**
     * A linked set keeps delegates in the order they were added, and adding the same delegate
     * twice keeps one entry.
     */
    private val delegates = linkedSetOf<Controller.Delegate>()

    /**
     * Binding state shared by startService, stopService and every call that reaches the service's
     * controller through connection.service.
     */
    private val connection = object : ServiceConnection {

        // Action waiting for the connection; onServiceConnected runs it once and then clears it.
        var callback: ((StartServiceResult) -> Unit)? = null
        // Becomes true only in onServiceConnected, so it stays false between bindService and the
        // connection.
        var isBound = false
        var service: ForegroundService? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            logger.trace("onServiceConnected:") { "" }
            // If the binder is not a LocalBinder, srv is null, yet the proxy still counts as bound
            // and runs the pending action, whose null-safe calls then do nothing.
            val binder = service as? ForegroundService.LocalBinder
            val srv = binder?.getService()
            val currentController = srv?.controller
            // Replace any delegates of the service's controller by this proxy
            currentController?.let {
                it.delegates().forEach { delegate ->
                    it.removeDelegate(delegate)
                }
            }
            currentController?.addDelegate(this@Proxy)
            this.service = srv
            isBound = true
            // isNewService is true here, which tells the action it was deferred until the service
            // came up.
            callback?.invoke(StartServiceResult(true))
            callback = null
        }

        // The pending callback is left alone; the next startService sees isBound false and binds
        // again.
        override fun onServiceDisconnected(name: ComponentName?) {
            logger.trace("onServiceDisconnected:") { name }
            this.service = null
            isBound = false
        }
    }

    override fun addDelegate(delegate: Controller.Delegate) {
        logger.trace("addDelegate:") { delegate.toString() }
        delegates.add(delegate)
    }

    override fun removeDelegate(delegate: Controller.Delegate) {
        logger.trace("removeDelegate:") { delegate.toString() }
        delegates.remove(delegate)
    }

    override fun delegates(): Set<Controller.Delegate> {
        // A copy is returned, so callers may add or remove delegates while iterating the result.
        return delegates.toSet()
    }

    override fun setAccessToken(accessToken: String, expiresIn: Long): Error? {
        logger.trace("setAccessToken:") { "<hidden>, $expiresIn" }
        return controller.setAccessToken(accessToken, expiresIn)
    }

    override fun deleteAccessToken() {
        controller.deleteAccessToken()
    }

    override val accessToken get() = controller.accessToken

    override fun isCheckInAllowedAtStop(stop: Stop): Boolean {
        logger.trace("isCheckInAllowedAtStop:") { stop.toString() }
        return controller.isCheckInAllowedAtStop(stop)
    }

    override fun checkIn(withData: CheckInData) {
        logger.trace("checkIn:") { withData.toString() }
        // Unlike check-out, check-in does not first ask the wrapped controller whether a trip is
        // active.
        mainScope.launch {
            startService(::onCheckInFailed) {
                logger.trace("checkIn:") { "Service started" }
                connection.service?.controller?.checkIn(withData)
            }
        }
    }

    override fun checkOut() {
        logger.trace("checkOut:") { Unit }
        // With no active check-in this returns without starting the service, and no delegate is
        // told.
        if (!controller.isCheckedIn()) return
        mainScope.launch {
            startService(::onCheckOutFailed) {
                connection.service?.controller?.checkOut()
            }
        }
    }

    override fun checkOut(stop: Stop) {
        logger.trace("checkOut:") { stop.toString() }
        if (!controller.isCheckedIn()) return
        mainScope.launch {
            startService(::onCheckOutFailed) {
                connection.service?.controller?.checkOut(stop)
            }
        }
    }

    override fun isCheckedIn(): Boolean {
        return controller.isCheckedIn()
    }

    override fun cancelCheckIn(callback: (Error?) -> Unit) {
        logger.trace("cancelCheckIn:") { "" }
        // When not checked in, callback gets NoActiveCheckIn at once.
        if (!controller.isCheckedIn()) {
            callback(Error(ErrorCode.NoActiveCheckIn))
            return
        }
        mainScope.launch {
            startService(callback) {
                // A cancelled trip needs the service no more.
                connection.service?.controller?.cancelCheckIn { error ->
                    if (error == null) stopService()
                    callback(error)
                }
            }
        }
    }

    override fun resumeCurrentTrip(callback: ((Boolean) -> Unit)?) {
        logger.trace("resumeCurrentTrip:") { "" }
        if (!controller.isCheckedIn()) {
            callback?.invoke(false)
            return
        }
        mainScope.launch {
            // If the service cannot be started, the caller hears false, the same answer as when
            // there is no check-in.
            startService({ callback?.invoke(false) }) { result ->
                connection.service?.controller?.let { serviceController ->
                    serviceController.resumeCurrentTrip { hasActiveTrip ->
                        if (!hasActiveTrip) {
                            stopService()
                        }
                        callback?.invoke(hasActiveTrip)
                    }
                }
            }
        }
    }

    override fun getServerTimeDifference(callback: (Int) -> Unit) {
        return controller.getServerTimeDifference(callback)
    }

    override fun getNearbyStops(callback: (List<Stop>?, Error?) -> Unit) {
        logger.trace("getNearbyStops:") { "" }
        // While a service is bound, its controller answers; otherwise the wrapped controller does.
        val activeController = connection.service?.controller ?: controller
        activeController.getNearbyStops(callback)
    }

    override fun getCurrentCheckInData(): CheckInData? {
        return controller.getCurrentCheckInData()
    }

    override fun getCurrentTicket(): Ticket? {
        return controller.getCurrentTicket()
    }

    override fun getOrderWindows(callback: (List<OrderWindow>?, Error?) -> Unit) {
        controller.getOrderWindows(callback)
    }

    override fun getMyTickets(
        orderWindowId: Long,
        callback: (List<MyTicket>?, Long?, Error?) -> Unit
    ) {
        controller.getMyTickets(orderWindowId, callback)
    }

    override fun getMyTickets(
        from: String,
        to: String,
        index: Int,
        maxNumber: Int,
        callback: (List<MyTicket>?, Error?) -> Unit
    ) {
        controller.getMyTickets(from, to, index, maxNumber, callback)
    }

    override fun getBestPrice(
        from: String,
        to: String,
        callback: (List<BestPriceResult>?, Error?) -> Unit
    ) {
        controller.getBestPrice(from, to, callback)
    }

    override fun getCiBoTicketDetails(
        ticketOrderID: Long,
        callback: (CiBoTicketDetails?, Error?) -> Unit
    ) {
        controller.getCiBoTicketDetails(ticketOrderID, callback)
    }

    override fun getTicketDetails(ticketId: Long, callback: (MyTicket?, Error?) -> Unit) {
        controller.getTicketDetails(ticketId, callback)
    }

    override fun handleNotificationAction(notificationCode: Int, actionCode: Int) {
        // Notification actions only matter during a trip; without a check-in nothing is started,
        // and start failures are ignored through the default onFailure.
        if (!isCheckedIn()) return
        mainScope.launch {
            startService {
                connection.service?.controller?.handleNotificationAction(
                    notificationCode,
                    actionCode
                )
            }
        }
    }

    override fun getAttributeList(
        usage: Int,
        callback: (List<Attribute>?, Error?) -> Unit
    ) {
        controller.getAttributeList(usage, callback)
    }

    @Deprecated(
        "This information has been deprecated in favor of `ControllerFactory.getLogFilePaths()` which provides all available logfiles.",
        ReplaceWith("ControllerFactory.getLogFilePaths")
    )
    override val logFilePath get() = controller.logFilePath

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        logger.trace("onDidCheckIn:") { "$forRequest - $ticket" }
        // The service notification is updated before delegates hear of the check-in, so it shows
        // the ticket from the start.
        updateServiceNotification(forRequest, ticket)
        callDelegates { it.onDidCheckIn(forRequest, ticket) }
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        logger.trace("onDidCheckOut:") { "" }
        // A finished trip no longer needs the foreground service.
        stopService()
        callDelegates { it.onDidCheckOut(data, checkInData) }
    }

    override fun onCheckOutFailed(error: Error) {
        logger.trace("onCheckOutFailed:") { "" }
        // The service is kept while the trip is still active, so check-out can be tried again.
        if (!isCheckedIn()) {
            stopService()
        }
        callDelegates { it.onCheckOutFailed(error) }
    }

    override fun onCheckInFailed(error: Error) {
        logger.trace("onCheckInFailed:") { "" }
        // A failed check-in leaves no trip, so the service is stopped in every case.
        stopService()
        callDelegates { it.onCheckInFailed(error) }
    }

    override fun onDisplayNotification(notification: Notification) {
        logger.trace("onDisplayNotification:") { notification.toString() }
        callDelegates { it.onDisplayNotification(notification) }
    }

    override fun onDidLogin() {
        logger.trace("onDidLogin:") { "" }
        callDelegates { it.onDidLogin() }
    }

    override fun onLoginFailed(error: Error) {
        logger.trace("onLoginFailed:") { error.toString() }
        callDelegates { it.onLoginFailed(error) }
    }

    override fun onDidLogout() {
        logger.trace("onDidLogout:") { "" }
        callDelegates { it.onDidLogout() }
    }

    /**
     * Iterates over a copy, so a delegate may add or remove delegates while being called; an
     * exception from one delegate is logged and the rest are still called.
     */
    private inline fun callDelegates(func: (Controller.Delegate) -> Unit) {
        logger.trace("callDelegates:") { "" }
        delegates.toSet().forEach { delegate ->
            try {
                func(delegate)
            } catch (t: Throwable) {
                logger.error("callDelegates:", t) { "Exception while informing delegate $delegate" }
            }
        }
    }

    private fun updateServiceNotification(checkInData: CheckInData, ticket: Ticket) {
        logger.trace("updateServiceNotification:") { "" }
        // With no bound service there is no notification to update, and the call does nothing.
        val service = this.connection.service
        service?.updateServiceNotification { ctx, builder ->
            defaultServiceNotificationBuilder.buildUserCheckedInNotification(
                ctx,
                checkInData,
                ticket,
                builder
            )
        }
    }

    /**
     * Runs function once the service is bound; if the service can't be started, onFailure gets
     * the error instead.
     */
    private suspend fun startService(onFailure: (Error) -> Unit = {}, function: (StartServiceResult) -> Unit) {
        logger.trace("startService:") { "" }

        // Notification permission is requested before the foreground service starts.
        Permissions.requestNotificationPermission(this@Proxy.ctx)

        // The service receives base URL, organization and client from the configuration through
        // these extras.
        val intent = Intent(this@Proxy.ctx, ForegroundService::class.java).also { intent ->
            intent.putExtra("url", this@Proxy.config.baseUrl)
            intent.putExtra("organization", this@Proxy.config.organization)
            intent.putExtra("client", this@Proxy.config.client)
        }

        try {
            // On the first call the action is stored and runs later in onServiceConnected. A
            // second call before connecting is chained after it, so both actions run in turn.
            if (!connection.isBound) {
                val pending = connection.callback
                connection.callback = { result -> pending?.invoke(result); function(result) }
                // BIND_AUTO_CREATE creates the service if needed, and startForegroundService also
                // starts it, so it keeps running until stopService stops and unbinds it.
                ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE)
                ctx.startForegroundService(intent)
            } else {
                // Already bound: the proxy registers again with the service's controller, and the
                // action runs at once with isNewService false.
                connection.service?.controller?.addDelegate(this@Proxy)
                function(StartServiceResult(false))
            }
        } catch (ex: Exception) {
            logger.error("startService:") { "$ex" }
            // Without a started service the actions can't run: they are dropped with the binding,
            // and the caller hears of the failure.
            if (!connection.isBound) {
                connection.callback = null
                runCatching { ctx.unbindService(connection) }
            }
            // The exception text is carried as the cause, inside an InternalError.
            onFailure(Error(ErrorCode.InternalError, cause = Error(ErrorCode.InternalError.code, ex.toString())))
        }
    }

    private fun stopService() {
        logger.trace("stopService:") { "" }
        // The proxy unregisters before the service stops, so that controller's later events no
        // longer reach this proxy's delegates.
        connection.service?.controller?.removeDelegate(this@Proxy)
        connection.service?.stop()
        // The stopped service is forgotten, so later calls go to the wrapped controller.
        connection.service = null
        // Unbinding only when bound avoids a second unbind, and runCatching swallows any error it
        // raises.
        if (connection.isBound) {
            connection.isBound = false
            runCatching {
                ctx.unbindService(connection)
            }
        }
    }

    /**
     * Tells an action whether it ran right after a new connection (true) or on a service that was
     * already bound (false).
     */
    private data class StartServiceResult(val isNewService: Boolean)
}
