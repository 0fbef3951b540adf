/*
 * Turns GPS location events into location-permission and accuracy reports for the callback.
 * Updates are requested once, at construction, and only if the when-in-use permission is already
 * held; otherwise the listener is never registered and the callback never fires. Call stop() to
 * unregister the listener.
 */
package net.belteria.common.util

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

internal class AndroidLocationPermissionChangedNotifier(val context: Context,
        val callback: (Permissions.LocationPermission, Permissions.LocationAccuracy) -> Unit
    ) : LocationPermissionChangedNotifier {

    private val locationManager = context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
    
    private val locationListener = object : LocationListener {

        override fun onLocationChanged(location: Location) {
            // A fix reports only while hasReducedAccuracyInformationImpl is true, always as
            // COARSE, with ALWAYS or DENIED following whether location services are on.
            if (hasReducedAccuracyInformationImpl(context)) {
                val locationPermission = when (isLocationServiceEnabledImpl(context)) {
                    true -> Permissions.LocationPermission.ALWAYS
                    false -> Permissions.LocationPermission.DENIED
                }
                val locationAccuracy = Permissions.LocationAccuracy.COARSE
                callback(locationPermission, locationAccuracy)
            }
        }

        override fun onProviderEnabled(provider: String) {
            // Switching the GPS provider on or off reports FINE accuracy together with ALWAYS or
            // DENIED.
            callback(Permissions.LocationPermission.ALWAYS, Permissions.LocationAccuracy.FINE)
        }

        override fun onProviderDisabled(provider: String) {
            callback(Permissions.LocationPermission.DENIED, Permissions.LocationAccuracy.FINE)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    init {
        if (Permissions.hasLocationPermission(context, Permissions.LocationPermission.WHEN_IN_USE)) {
            // Asks for at most one GPS update per 60 000 ms, and only after moving at least 5 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60_000, 5f, locationListener)
        }
    }

    override fun stop() {
        locationManager.removeUpdates(locationListener)
    }

}
