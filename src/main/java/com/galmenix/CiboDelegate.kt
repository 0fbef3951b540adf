/*
 * Forwards callbacks from the Cibo SDK controller to JavaScript as device events on the React
 * Native bridge. Each callback turns its SDK payload into a WritableMap and passes it to
 * sendEvent, which emits it under the callback's own name. The payload is an error's message and
 * code, or a ticket, check-out or notification map built by the top-level converters beside
 * CiboManager. Login and logout events carry no payload. CiboManager.setup creates a new instance
 * each time it builds a controller.
 */
package com.galmenix

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.Error
import net.belteria.cibo.Notification
import net.belteria.cibo.Ticket

class CiboDelegate(private val reactContext: ReactContext) : Controller.Delegate {

    override fun onDidLogin() {
        sendEvent("onDidLogin", null)
    }

    override fun onLoginFailed(error: Error) {
        val errorMap = Arguments.createMap().apply {
            putString("message", error.message.toString())
            putInt("code", error.code)
        }
        sendEvent("onLoginFailed", errorMap)
    }

    override fun onDidLogout() {
        sendEvent("onDidLogout", null)
    }

    override fun onCheckInFailed(error: Error) {
        val errorMap = Arguments.createMap().apply {
            putString("message", error.message.toString())
            putInt("code", error.code)
        }
        Log.d("CiboManager", "Check-In failed (delegate): $error")
        sendEvent("onCheckInFailed", errorMap)
    }

    override fun onCheckOutFailed(error: Error) {
        val errorMap = Arguments.createMap().apply {
            putString("message", error.message.toString())
            putInt("code", error.code)
        }
        Log.d("CiboManager", "Check-Out failed (delegate): $error")
        sendEvent("onCheckOutFailed", errorMap)
    }

    /**
     * forRequest is not sent; JS receives only the ticket map.
     */
    override fun onDidCheckIn(forRequest: CheckInData, ticket: Ticket) {
        sendEvent("onDidCheckIn", convertTicketToWritableMap(ticket))
    }

    /**
     * Only the check-out data is converted; checkInData is dropped.
     */
    override fun onDidCheckOut(data: CheckOutData, checkInData: CheckInData) {
        sendEvent("onDidCheckOut", convertCheckOutDataToWritableMap(data))
    }

    override fun onDisplayNotification(notification: Notification) {
        sendEvent("onDisplayNotification", convertNotificationToWritableMap(notification))
    }

    /**
     * Emits through RCTDeviceEventEmitter without consulting CiboManager's listener count, so
     * events go out whether or not JS subscribed; a null params reaches JS as an event with no
     * data.
     */
    private fun sendEvent(eventName: String, params: WritableMap?) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }
}
