/*
 * Declares the SDK's public surface: access tokens, check-in and check-out, trip and ticket
 * queries, and delegate registration. Queries answer through callbacks. checkIn, checkOut and
 * login have no callback, so their outcomes and the notifications reach the app only through the
 * Delegate methods.
 */
package net.belteria.cibo

/**
 * The public API of the CiBo SDK. Results arrive through the callbacks or the [Delegate]s;
 * callback data is null when an error is given.
 */
interface Controller {

    @Deprecated(
        message = "This information has been deprecated in favor of `ControllerFactory.getLogFilePaths()` which provides all available logfiles.",
        replaceWith = ReplaceWith("ControllerFactory.getLogFilePaths"),
        level = DeprecationLevel.WARNING
    )
    /**
     * DeprecationLevel.WARNING lets existing callers still compile, with a warning.
     */
    val logFilePath: String

    /**
     * The stored access token, or null when nobody is logged in.
     */
    val accessToken: String?

    fun addDelegate(delegate: Delegate)

    fun removeDelegate(delegate: Delegate)

    fun delegates(): Set<Delegate>

    /**
     * Returns the error that refused the token, or null on success.
     */
    fun setAccessToken(accessToken: String, expiresIn: Long): Error?

    fun deleteAccessToken()

    fun isCheckInAllowedAtStop(stop: Stop): Boolean

    fun checkIn(withData: CheckInData)

    fun checkOut()

    fun checkOut(stop: Stop)

    fun isCheckedIn(): Boolean

    /**
     * The callback gets null on success.
     */
    fun cancelCheckIn(callback: (error: Error?) -> Unit)

    /**
     * The callback may be null. When one is given, it reports whether a trip was resumed.
     */
    fun resumeCurrentTrip(callback: ((resumed: Boolean) -> Unit)?)

    /**
     * The difference comes in milliseconds, while Configuration.timeDifference and Ticket.isValid
     * count seconds. Divide by 1000 before passing it on.
     */
    fun getServerTimeDifference(callback: (milliseconds: Int) -> Unit)

    fun getNearbyStops(callback: (stops: List<Stop>?, error: Error?) -> Unit)

    fun getCurrentCheckInData(): CheckInData?

    fun getCurrentTicket(): Ticket?

    fun getOrderWindows(callback: (orderWindows: List<OrderWindow>?, error: Error?) -> Unit)

    /**
     * This overload selects tickets by order window. The next one pages through a date range using
     * index and maxNumber.
     */
    fun getMyTickets(
        orderWindowId: Long,
        callback: (myTickets: List<MyTicket>?, orderWindowId: Long?, error: Error?) -> Unit
    )

    fun getMyTickets(
        from: String,
        to: String,
        index: Int,
        maxNumber: Int,
        callback: (myTickets: List<MyTicket>?, error: Error?) -> Unit
    )

    fun getBestPrice(
        from: String,
        to: String,
        callback: (bestPrices: List<BestPriceResult>?, error: Error?) -> Unit
    )

    fun getCiBoTicketDetails(
        ticketOrderID: Long,
        callback: (ticketDetails: CiBoTicketDetails?, error: Error?) -> Unit
    )

    fun getTicketDetails(ticketId: Long, callback: (ticketDetails: MyTicket?, error: Error?) -> Unit)

    fun getAttributeList(usage: Int, callback: (attributeList: List<Attribute>?, error: Error?) -> Unit)

    /**
     * The codes are a Notification's code and the code of the Action chosen from it: 0 close, 1
     * continue journey, 2 check out, as set in Notification.Action.
     */
    fun handleNotificationAction(notificationCode: Int, actionCode: Int)

    interface Delegate {
        fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket)

        fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData)

        fun onCheckOutFailed(error: Error)

        fun onCheckInFailed(error: Error)

        fun onDisplayNotification(notification: Notification)

        fun onDidLogin()

        fun onLoginFailed(error: Error)

        fun onDidLogout()
    }
}
