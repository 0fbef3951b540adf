/*
 * Exposes the Cibo SDK controller to React Native as a native module named CiboManager, and
 * converts SDK objects into bridge maps and arrays. setup must run first. Without a controller,
 * methods that test for null reject their promise, while the rest fall through the ?. call:
 * isCheckedIn resolves false and getCurrentCheckInData resolves null. checkIn and checkOut fetch
 * nearby stops again and look the stop up by its globalId, so JS passes an id rather than a stop
 * object; each successful fetch replaces availableStops. Tickets and check-out results are not
 * returned through these promises but through the delegate's events.
 */
package com.galmenix

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import net.belteria.cibo.CheckInData
import net.belteria.cibo.CheckOutData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Error
import net.belteria.cibo.MyTicket
import net.belteria.cibo.Notification
import net.belteria.cibo.Stop
import net.belteria.cibo.Ticket

class CiboManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * Null until setup runs; every use goes through ?. so calls made before setup do not throw.
     */
    private var controller: Controller? = null
    /**
     * Overwritten by every successful nearby-stops fetch in getNearbyStops, checkIn and checkOut.
     */
    private var availableStops: List<Stop> = emptyList()
    /**
     * Raised by addListener and lowered by removeListeners.
     */
    private var listenerCount = 0

    override fun getName(): String {
        return "CiboManager"
    }

    /**
     * Calling again replaces the controller along with a fresh delegate.
     */
    @ReactMethod
    fun setup(organization: String, client: String, url: String) {
        val delegate = CiboDelegate(reactApplicationContext)
        controller = ControllerFactory.create(
            organization,
            client,
            url,
            reactApplicationContext,
            delegate
        )
        Log.d("CiboManager", "Controller is defined.")
    }

    @ReactMethod
    fun setAccessToken(token: String, expiry: Double) {
        controller?.setAccessToken(token, expiry.toLong())
    }

    @ReactMethod
    fun getAccessToken(promise: Promise) {
        val accessToken = controller?.accessToken

        if (accessToken != null) {
            promise.resolve(accessToken)
        } else {
            promise.reject(Throwable("No access token found"))
        }
    }

    @ReactMethod
    fun deleteAccessToken(promise: Promise) {
        try {
            controller?.deleteAccessToken()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(Throwable(e.message))
        }
    }

    @ReactMethod
    fun getNearbyStops(promise: Promise) {
        // Checked first because with a null controller the ?. call would skip the callback and
        // leave the promise unsettled.
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot get nearby stops"))
            return
        }

        Log.d("CiboManager", "Controller is defined. Starting to request nearby stops")

        // An error wins over any stops. A null list with no error is also rejected. On success the
        // list is cached and converted into an array of stop maps.
        controller?.getNearbyStops { stops: List<Stop>?, error: Error? ->
            if (error != null) {
                Log.d("CiboManager", "Could not get nearby stops due to error: $error")
                promise.reject(Throwable(error.message))
                return@getNearbyStops
            }

            Log.d("CiboManager", "Stops found: $stops")
            if (stops != null) {
                availableStops = stops
                promise.resolve(convertStopsToReadableArray(stops))
            } else {
                Log.d("CiboManager", "Could not get nearby stops due to error: Unknown error")
                promise.reject(Throwable("Could not get nearby stops: Unknown error"))
                return@getNearbyStops
            }
        }
    }

    @ReactMethod
    fun getCurrentCheckInData(promise: Promise) {
        val checkInData = controller?.getCurrentCheckInData()
        val ticket = controller?.getCurrentTicket()

        if (checkInData != null && ticket != null) {
            val checkInMap = WritableNativeMap()
            val stopMap = WritableNativeMap()

            val tariffScopeArray = WritableNativeArray()

            stopMap.putString("name", checkInData.stop.name)
            // distance is optional, and the key is left out rather than set to null when it is
            // absent.
            checkInData.stop.distance?.let {
                stopMap.putDouble("distance", it)
            }

            for (scope in ticket.tariffScope) {
                tariffScopeArray.pushString(scope)
            }

            checkInMap.putMap("stop", stopMap)
            checkInMap.putString("barcode", ticket.qrCode)
            checkInMap.putString("tripId", ticket.tripId)
            checkInMap.putString("validFrom", ticket.validFrom)
            checkInMap.putString("validTo", ticket.validTo)
            checkInMap.putString("ticketOwner", ticket.holder)
            checkInMap.putString("birthday", ticket.dob)
            checkInMap.putArray("tariffScope", tariffScopeArray)
            checkInMap.putString("tariffScopeArea", ticket.tariffScopeArea)
            checkInMap.putBoolean("firstClass", checkInData.firstClass)

            promise.resolve(checkInMap)
        } else {
            Log.d("CiboManager", "Could not get current check-in data: $checkInData, $ticket")
            promise.resolve(null)
        }
    }

    /**
     * The counts arrive as JS numbers and are truncated by toInt, so 2.0 adults becomes 2. dogs is
     * fixed at 0, and handicapped and minAge stay null.
     */
    @ReactMethod
    fun checkIn(
        stopId: String,
        numAdults: Double,
        numChildren: Double,
        numBikes: Double,
        firstClass: Boolean,
        promise: Promise
    ) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot check in."))
            return
        }

        Log.d("CiboManager", "Check In - Started")

        // Stops are fetched fresh instead of being read from availableStops, so stopId must match
        // a stop near the device at the time of the call.
        controller?.getNearbyStops { stops: List<Stop>?, error: Error? ->
            if (error != null) {
                promise.reject(Throwable("Could not get available stops for check-in: ${error.message}"))
                return@getNearbyStops
            }

            if (stops != null) {
                availableStops = stops
                // If several stops share the globalId, the first one wins; an unknown id rejects
                // in the else branch below.
                val stop = stops.firstOrNull { it.globalId == stopId }
                if (stop != null) {
                    val checkInData = CheckInData(
                        stop = stop,
                        adults = numAdults.toInt(),
                        children = numChildren.toInt(),
                        dogs = 0,
                        bikes = numBikes.toInt(),
                        firstClass = firstClass,
                        handicapped = null,
                        minAge = null
                    )

                    Log.d("CiboManager", "Check In - Data constructed")

                    // Only exceptions thrown by checkIn itself land in the catch. The promise
                    // resolves with null once the call returns; the ticket reaches JS as the
                    // delegate's onDidCheckIn event. Failures the SDK reports through
                    // onCheckInFailed arrive as that event, not as a rejection here.
                    try {
                        Log.d("CiboManager", "Check In - Try checkIn at SDK")
                        controller?.checkIn(withData = checkInData)
                        Log.d("CiboManager", "Check In - Successful checkIn at SDK")
                        promise.resolve(null)
                    } catch (e: Exception) {
                        promise.reject(Throwable("Could not check in: $e"))
                        return@getNearbyStops
                    }
                } else {
                    promise.reject(Throwable("Could not check in, stop with ID: $stopId not found"))
                    return@getNearbyStops
                }
            } else {
                promise.reject(Throwable("Could not get available stops for check-in"))
            }
        }
    }

    @ReactMethod
    fun cancelCheckIn(promise: Promise) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot cancel current trip."))
            return
        }

        // The whole error object is placed into the rejection text, not only its message.
        controller?.cancelCheckIn { error ->
            if (error != null) {
                promise.reject(Throwable("Could not cancel current trip: $error"))
                return@cancelCheckIn
            }

            Log.d("CiboManager", "Cancelled current trip")
            promise.resolve(null)
        }
    }

    @ReactMethod
    fun resumeCurrentTrip(promise: Promise) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot resume current trip."))
            return
        }

        // This call has no error path: the promise always resolves with whatever value the SDK
        // passes as isCurrentTrip.
        controller?.resumeCurrentTrip { isCurrentTrip ->
            Log.d("CiboManager", "Resumed current trip: $isCurrentTrip")
            promise.resolve(isCurrentTrip)
        }
    }

    @ReactMethod
    fun getMyTickets(from: String, to: String, promise: Promise) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot get trip details."))
            return
        }

        // from and to are passed through unchanged. Both a null and an empty list resolve to an
        // empty array, so a successful call always gives JS an array.
        controller?.getMyTickets(from, to, 0, 0) { myTickets, error ->
            if (error != null) {
                promise.reject(Throwable("Could not get trip details: $error"))
                return@getMyTickets
            }

            if (myTickets != null && myTickets.isNotEmpty()) {
                promise.resolve(convertListOfMapsToReadableArray(myTickets, ::convertMyTicketToWritableMap))
            } else {
                promise.resolve(WritableNativeArray())
            }
        }
    }

    @ReactMethod
    fun checkOut(stopId: String, promise: Promise) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot check out."))
            return
        }

        Log.d("CiboManager", "Check Out - Started")

        // The lookup works as in checkIn, with one difference: a stopId not found nearby does not
        // reject the promise.
        controller?.getNearbyStops { stops: List<Stop>?, error: Error? ->
            if (error != null) {
                promise.reject(Throwable("Could not get getNearbyStops stops for check-out: ${error.message}"))
                return@getNearbyStops
            }

            if (stops != null) {
                availableStops = stops
                val stop = stops.firstOrNull { it.globalId == stopId }
                try {
                    if (stop == null) {
                        // Stop not among the nearby ones: check out without a stop
                        controller?.checkOut()
                    } else {
                        controller?.checkOut(stop)
                    }
                    // Resolves once checkOut returns; the check-out data reaches JS as the
                    // delegate's onDidCheckOut event.
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.reject(Throwable("Could not check out: $e"))
                    return@getNearbyStops
                }
            } else {
                promise.reject(Throwable("Could not get getNearbyStops stops for check-out"))
            }
        }
    }

    @ReactMethod
    fun isCheckedIn(promise: Promise) {
        // A missing controller reads as not checked in.
        promise.resolve(controller?.isCheckedIn() ?: false)
    }


    @ReactMethod
    fun addListener(eventName: String) {
        listenerCount += 1
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        listenerCount -= count
    }
}

/**
 * destination is optional. A missing destination is stored as an explicit null under its key,
 * whereas convertStopToWritableMap leaves absent fields out entirely.
 */
fun convertCheckOutDataToWritableMap(checkOutData: CheckOutData): WritableMap {
  val origin = convertStopToWritableMap(checkOutData.origin)
  val destination = checkOutData.destination?.let { convertStopToWritableMap(it) }

  return WritableNativeMap().apply {
    putBoolean("isForcedCheckOut", checkOutData.isForcedCheckOut)
    putString("tripId", checkOutData.tripId)
    // The id is sent as a Double because JS numbers are doubles; whole values are exact only up to
    // 2^53.
    putDouble("ticketOrderId", checkOutData.ticketOrderId.toDouble())
    putMap("origin", origin)
    putMap("destination", destination)
    putString("checkInTime", checkOutData.checkInTime)
    putString("checkOutTime", checkOutData.checkOutTime)
    putDouble("price", checkOutData.price)
    putDouble("priceCap", checkOutData.priceCap)
    putDouble("refund", checkOutData.refund)
  }
}

/**
 * lat, lon and distance are left out when null, so JS sees missing keys rather than null values.
 */
fun convertStopToWritableMap(stop: Stop): WritableMap = WritableNativeMap().apply {
  putString("name", stop.name)
  putString("globalId", stop.globalId)
  stop.lat?.let { putDouble("lat", it) }
  stop.lon?.let { putDouble("lon", it) }
  stop.distance?.let { putDouble("distance", it) }
}

/**
 * Every numeric field, including the counts and orderStatus, is converted to Double so JS receives
 * plain numbers.
 */
fun convertMyTicketToWritableMap(ticket: MyTicket): WritableMap = WritableNativeMap().apply {
  putDouble("id", ticket.id.toDouble())
  putString("origin", ticket.origin)
  putString("departure", ticket.departure)
  putString("destination", ticket.destination)
  putString("arrival", ticket.arrival)
  putDouble("price", ticket.price)
  putDouble("refund", ticket.refund)
  putString("tripId", ticket.tripId)
  putDouble("orderStatus", ticket.orderStatus.toDouble())

  // Passengers
  putDouble("numAdults", ticket.numAdults.toDouble())
  putDouble("numChildren", ticket.numChildren.toDouble())
  putDouble("numBikes", ticket.numBikes.toDouble())

}

fun convertTicketToWritableMap(ticket: Ticket): WritableMap {
  // pendingCheckOut is always present in the result. When the ticket has no pending check-out, it
  // is a map whose stop is null, so JS must test stop rather than the key.
  val stop = ticket.pendingCheckOut?.stop?.let { convertStopToWritableMap(it) }

  val pendingCheckOutMap = WritableNativeMap().apply {
    putMap("stop", stop)
  }

  return Arguments.createMap().apply {
    putString("qrCode", ticket.qrCode)
    putString("tripId", ticket.tripId)
    putString("validFrom", ticket.validFrom)
    putString("validTo", ticket.validTo)
    putString("dob", ticket.dob)
    putString("holder", ticket.holder)
    putString("gender", ticket.gender)
    putString("tariffScopeArea", ticket.tariffScopeArea)
    putArray("tariffScope", convertListOfStringsToReadableArray(ticket.tariffScope))
    putMap("pendingCheckOut", pendingCheckOutMap)
  }
}

fun convertNotificationActionToWritableMap(action: Notification.Action): WritableMap =
  WritableNativeMap().apply {
    putString("title", action.title)
    putInt("code", action.code)
  }

/**
 * A missing stop or actions list is stored as an explicit null, while an empty actions list
 * becomes an empty array.
 */
fun convertNotificationToWritableMap(notification: Notification): WritableMap {
  val stop = notification.stop?.let { convertStopToWritableMap(it) }
  val actions = notification.actions?.let {
    convertListOfMapsToReadableArray(it, ::convertNotificationActionToWritableMap)
  }

  return WritableNativeMap().apply {
    putInt("code", notification.code)
    putString("text", notification.text)
    putBoolean("isForcedCheckOut", notification.isForcedCheckOut)
    putMap("stop", stop)
    putInt("maxDuration", notification.maxDuration)
    putInt("currentDuration", notification.currentDuration)
    putArray("actions", actions)
  }
}


fun convertStopsToReadableArray(stops: List<Stop>): ReadableArray {
  return convertListOfMapsToReadableArray(stops, ::convertStopToWritableMap)
}

fun convertListOfStringsToReadableArray(list: List<String>): ReadableArray {
  val array = WritableNativeArray()

  list.forEach { array.pushString(it) }

  return array
}


/**
 * A null or empty list yields an empty array. Otherwise each element is converted with
 * conversionFun and pushed in list order.
 */
fun <T> convertListOfMapsToReadableArray(
  list: List<T>?,
  conversionFun: (T) -> WritableMap

): ReadableArray {
  val array = WritableNativeArray()

  if (!list.isNullOrEmpty()) {
    list.forEach { array.pushMap(conversionFun(it)) }
  }

  return array
}
