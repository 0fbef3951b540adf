/*
 * Checks out the current trip. If a tracking bundle is given, it is sent first; if sending fails,
 * the check-out-running flag is cleared and the job stops. Otherwise the check-out request is
 * posted. On success, tracking stops, delegates get the check-out and check-in data, and a
 * finished notification is shown unless this is the first check-out. On failure, delegates hear of
 * the error only when notifyOnErrors is set.
 */
package net.belteria.cibo

import kotlin.Pair
import net.belteria.cibo.http.models.CheckOut
import net.belteria.cibo.i18n.ErrorLocation
import net.belteria.cibo.util.ErrorException
import net.belteria.cibo.util.toStop
import net.belteria.common.util.DateTime
import net.belteria.tracking.Bundle
import net.belteria.tracking.BundleBuilder
import net.belteria.tracking.Event

internal suspend fun ControllerImpl.checkOutJob(
    bundleInfos: Pair<Bundle, BundleBuilder.LastSentInfo>?,
    accessToken: String,
    notifyOnErrors: Boolean,
    checkOutPayload: CheckOut.Payload,
    isFirstCheckOut: Boolean,
    checkOutStop: Event.StopInfo,
    checkOutDate: DateTime,
    currentTrip: CurrentTrip,
) {
    // send pending tracking bundle to the server first
    bundleInfos?.apply {
        // A non-null result aborts the job before any check-out request is made.
        val errorSentBundle = sendTrackingBundleRequest(this, accessToken)
        if (errorSentBundle != null) {
            // clear the running check-out flag on error
            storage.isCheckOutRunning = false
            if (notifyOnErrors) callDelegates {
                it.onCheckOutFailed(errorSentBundle)
            }
            // Returns from checkOutJob itself, not just the apply block, so httpClient.checkOut is
            // skipped.
            return@checkOutJob
        }
    }

    httpClient.checkOut(checkOutPayload, accessToken).also { checkOutResult ->
        checkOutResult.onSuccess {
            val checkOutData = config.checkOutDataGenerator.fromCheckOutResponse(
                it, checkOutPayload.tripId, checkOutPayload.checkOutType
            )
            // Tracking stops before delegates are told of the check-out.
            stopTracking()
            callDelegates {
                it.onDidCheckOut(
                    checkOutData,
                    CheckInData.fromCheckInPayload(currentTrip.checkInPayload)
                )
            }
            // Delegates are told either way; isFirstCheckOut only suppresses the local
            // notification.
            if (!isFirstCheckOut) {
                val checkOutNotification = Notification.create(
                    notificationCode = NotificationCode.CheckOutFinished,
                    isAutoTransit = false,
                    stop = checkOutStop.toStop(),
                    date = checkOutDate,
                    customTransitName = null
                )
                getNotificationHelper().displayNotification(checkOutNotification, noDelegate = true)
            }
        }
        checkOutResult.onFailure { e ->
            val error = (e as ErrorException).error
            if (error.code == ErrorCode.NoActiveCheckIn.code) {
                // no active trip was found
                stopTracking()
                // Delegates get a new NoActiveCheckIn error, not the one from the server.
                if (notifyOnErrors) callDelegates {
                    it.onCheckOutFailed(Error(ErrorCode.NoActiveCheckIn))
                }
            } else {
                // invalid traffic network
                val errorToReport = if (error.code == -1064) {
                    // Keeps the server error, passed along with the CheckOut location.
                    Error(ErrorCode.InvalidTrafficNetwork, ErrorLocation.CheckOut, error)
                } else {
                    error
                }
                if (notifyOnErrors) callDelegates {
                    it.onCheckOutFailed(errorToReport)
                }
            }
        }
    }
}
