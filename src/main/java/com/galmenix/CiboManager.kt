package com.galmenix

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import net.belteria.cibo.CheckInData
import net.belteria.cibo.Controller
import net.belteria.cibo.ControllerFactory
import net.belteria.cibo.Error
import net.belteria.cibo.Stop

/**
 * Every method depends on setup having run. Until then, controller is null and each method answers
 * in its own way: reject, resolve null or false, or do nothing.
 */
class CiboManager(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    private var controller: Controller? = null
    /**
     * Holds the last stop list received. getNearbyStops, checkIn and checkOut all overwrite it.
     */
    private var availableStops: List<Stop> = emptyList()
    /**
     * Tracks the addListener and removeListeners calls the JS event emitter makes on this module.
     */
    private var listenerCount = 0

    override fun getName(): String {
        return "CiboManager"
    }

    /**
     * Each call builds a new delegate and controller, replacing any earlier ones.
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
        // JS numbers arrive as Double, and toLong() drops the fraction, so 1700.9 becomes 1700.
        controller?.setAccessToken(token, expiry.toLong())
    }

    @ReactMethod
    fun getAccessToken(promise: Promise) {
        val accessToken = controller?.accessToken

        // Also rejects when setup has not run, because the token is then null.
        if (accessToken != null) {
            promise.resolve(accessToken)
        } else {
            promise.reject(Throwable("No access token found"))
        }
    }

    @ReactMethod
    fun deleteAccessToken(promise: Promise) {
        try {
            // Without a controller, this resolves true without deleting anything.
            controller?.deleteAccessToken()
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject(Throwable(e.message))
        }
    }

    @ReactMethod
    fun getNearbyStops(promise: Promise) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot get nearby stops"))
            return
        }

        Log.d("CiboManager", "Controller is defined. Starting to request nearby stops")

        // The promise settles exactly once inside the callback. It rejects on an error or a null
        // list and otherwise resolves with the converted stops.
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
        val checkInData = controller?.currentCheckInData
        val ticket = controller?.currentTicket

        // Both values are required. Otherwise this resolves null instead of rejecting, so "not
        // checked in" reaches JavaScript as a plain null result.
        if (checkInData != null && ticket != null) {
            val checkInMap = WritableNativeMap()
            val stopMap = WritableNativeMap()

            val tariffScopeArray = WritableNativeArray()

            stopMap.putString("name", checkInData.stop.name)
            // The key is left out entirely when distance is absent.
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
            promise.reject(Throwable("Cibo Controller is undefined. Cannot cancel current trip."))
            return
        }

        Log.d("CiboManager", "Check In - Started")

        // Stops are fetched fresh, so stopId is matched only against the current nearby list. An
        // ID outside that list is rejected.
        controller?.getNearbyStops { stops: List<Stop>?, error: Error? ->
            if (error != null) {
                promise.reject(Throwable("Could not get available stops for check-in: ${error.message}"))
                return@getNearbyStops
            }

            if (stops != null) {
                availableStops = stops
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

                    try {
                        Log.d("CiboManager", "Check In - Try checkIn at SDK")
                        controller?.checkIn(checkInData = checkInData)
                        Log.d("CiboManager", "Check In - Successful checkIn at SDK")
                        // This only means checkIn returned without throwing. The ticket arrives
                        // later through the onDidCheckIn event.
                        promise.resolve(null)
                    } catch (e: Exception) {
                        promise.reject(Throwable("Could not check in: $e"))
                        return@getNearbyStops
                    }
                } else {
                    promise.reject(Throwable("Could not check in, stop with ID: $stopId not found"))
                    return@getNearbyStops
                }
            }
        }
    }

    @ReactMethod
    fun cancelCheckIn(promise: Promise) {
        if (controller == null) {
            promise.reject(Throwable("Cibo Controller is undefined. Cannot cancel current trip."))
            return
        }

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

        // Once a controller exists, this only resolves and never rejects.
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

        controller?.getMyTickets(from, to, 0, 0) { myTickets, error ->
            if (error != null) {
                promise.reject(Throwable("Could not get trip details: $error"))
                return@getMyTickets
            }

            // Null and empty both resolve to an empty array, so JavaScript always receives an
            // array.
            if (myTickets != null && myTickets.isNotEmpty()) {
                promise.resolve(convertListOfMapsToReadableArray(myTickets, ::convertMyTicketToWritableMap))
            } else {
                promise.resolve(WritableNativeArray())
            }
        }
    }

    @ReactMethod
    fun checkOut(stopId: String, promise: Promise) {
        Log.d("CiboManager", "Check Out - Started")

        controller?.getNearbyStops { stops: List<Stop>?, error: Error? ->
            if (error != null) {
                promise.reject(Throwable("Could not get getNearbyStops stops for check-in: ${error.message}"))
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
                    // Resolves once checkOut returns. The outcome reaches JavaScript through
                    // onDidCheckOut or onCheckOutFailed.
                    promise.resolve(null)
                } catch (e: Exception) {
                    promise.reject(Throwable("Could not check out: $e"))
                    return@getNearbyStops
                }
            }
        }
    }

    @ReactMethod
    fun isCheckedIn(promise: Promise) {
        // Also false when setup has not run.
        promise.resolve(controller?.isCheckedIn ?: false)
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
