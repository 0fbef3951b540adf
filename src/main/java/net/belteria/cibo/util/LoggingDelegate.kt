/*
 * Implements each shown callback of Controller.Delegate by writing one info line to the "CiBo"
 * logger, prefixed by TAG. It keeps no state, does not read its arguments, and returns nothing to
 * the caller.
 */
package net.belteria.cibo.util

import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.Error
import net.belteria.cibo.Notification
import net.belteria.cibo.Ticket
import net.belteria.common.logger.Logging

object LoggingDelegate: Controller.Delegate {

    private val logger = Logging.logger("CiBo")
    /**
     * The shared prefix passed with every log call below.
     */
    private const val TAG = "Delegate:"

    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        // Each message is a fixed string naming the callback and its parameter names, never their
        // values.
        logger.info(TAG) { "onDidCheckIn(forRequest, ticket)" }
    }

    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        logger.info(TAG) { "onDidCheckOut(data, checkInData)" }
    }

    override fun onCheckOutFailed(error: Error) {
        logger.info(TAG) { "onCheckOutFailed(error)" }
    }

    override fun onCheckInFailed(error: Error) {
        logger.info(TAG) { "onCheckInFailed(error)" }
    }

    override fun onDisplayNotification(notification: Notification) {
        logger.info(TAG) { "onDisplayNotification(notification)" }
    }

    override fun onDidLogin() {
        logger.info(TAG) { "onDidLogin()" }
    }

    override fun onLoginFailed(error: Error) {
        logger.info(TAG) { "onLoginFailed(error)" }
    }

    override fun onDidLogout() {
        logger.info(TAG) { "onDidLogout()" }
    }
}
