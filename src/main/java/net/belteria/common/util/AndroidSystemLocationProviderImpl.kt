/*
 * Supplies device locations from the fused location provider in two ways: as a stream to the
 * update callback between start() and stop(), or as one suspending fix. The stream asks for high
 * accuracy about once a second, and its callbacks run on the main looper. The isRunning flag drops
 * any result that arrives while stopped. oneTimeLocation() turns the task's success and failure
 * listeners into a cancellable coroutine.
 */
package net.belteria.common.util

import android.annotation.SuppressLint
import android.os.Looper

import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

import net.belteria.common.logger.Logging

internal class AndroidSystemLocationProviderImpl(
    context: Context,
    val update: (SystemLocation) -> Unit
) : SystemLocationProviderImpl {

    private val logger by lazy { Logging.logger("SystemLocationProvider") }

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context.ctx)
    private val locationRequest: LocationRequest

    private var isRunning = false

    init {
        // The builder argument is the wanted interval in milliseconds, here 1 000 ms; waiting for
        // an accurate location holds back the first update until a precise fix exists.
        val builder = LocationRequest.Builder(1_000L)
        builder.setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        builder.setWaitForAccurateLocation(true)
        locationRequest = builder.build()
    }

    private var locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            if (!isRunning) return

            // lastLocation is the newest location in the batch and can be null; then a warning is
            // logged and nothing is reported.
            val loc = locationResult.lastLocation
            logger.trace { "onLocationResult(): $loc" }
            if (loc == null) {
                logger.warn { "onLocationResult: LocationResult has no location" }
                return
            }

            val systemLocation = loc.toSystemLocation()
            logger.trace { "onLocationResult(): $systemLocation" }
            update(systemLocation)
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            logger.warn { "onLocationAvailability changed to ${locationAvailability.isLocationAvailable}" }
        }
    }

    override fun start() {
        isRunning = true
        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback, Looper.getMainLooper()
        )
    }

    override fun stop() {
        isRunning = false
        fusedLocationClient.removeLocationUpdates(locationCallback)
    }

    override suspend fun oneTimeLocation(): SystemLocation =
        suspendCancellableCoroutine { cont ->

            val cancellationTokenSource = CancellationTokenSource()
            // Cancelling the coroutine also cancels the token, which stops the pending
            // getCurrentLocation request.
            cont.invokeOnCancellation { cancellationTokenSource.cancel() }
            @SuppressLint("MissingPermission")
            fusedLocationClient
                .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cancellationTokenSource.token)
                .addOnSuccessListener { loc ->
                    if (cont.isActive && loc != null) {
                        logger.trace("oneTimeLocation()") { "onLocationResult(): $loc" }
                        val systemLocation = loc.toSystemLocation()
                        logger.trace("oneTimeLocation()") { "onLocationResult(): $systemLocation" }

                        cont.resume(systemLocation)
                    } else if (cont.isActive) {
                        // No fix available: the caller's await ends by throwing, as on failure.
                        cont.cancel(IllegalStateException("No current location available"))
                    }
                }.addOnFailureListener { exception ->
                    if (cont.isActive) {
                        logger.error("oneTimeLocation()", exception) { "oneTimeLocation() failed" }
                        // Cancelling with the failure makes the suspended caller end with this
                        // exception instead of a location.
                        cont.cancel(exception)
                    }
                }
        }
}
