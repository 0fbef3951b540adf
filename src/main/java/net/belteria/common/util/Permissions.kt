/*
 * Checks and requests Android runtime permissions for notifications and location, and reports
 * whether the GPS provider is on. A request first checks the current grant and returns true at
 * once if it is already held. Otherwise it suspends the caller: it registers the Continuation with
 * RequestPermissionActivity under a fresh request code, puts that code and the permission name
 * into an Intent, and starts the activity. The coroutine resumes with the boolean the activity
 * reports. The Permissions companion only delegates to the top-level Impl functions, which reach
 * the Android context through ctx.
 */
package net.belteria.common.util

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import net.belteria.common.logger.Logging
import kotlin.coroutines.suspendCoroutine

/**
 * Used only for the debug line in requestLocationPermissionImpl.
 */
private val logger = Logging.logger("Permissions")

class Permissions {
    enum class LocationPermission { WHEN_IN_USE, ALWAYS, DENIED }
    enum class LocationAccuracy { FINE, COARSE }

    companion object {
        fun isLocationServiceEnabled(context: Context): Boolean = isLocationServiceEnabledImpl(context)

        suspend fun requestLocationPermission(context: Context, permission: LocationPermission): Boolean =
            requestLocationPermissionImpl(context, permission)

        fun hasReducedAccuracyInformation(context: Context): Boolean = hasReducedAccuracyInformationImpl(context)

        fun hasLocationPermission(context: Context, permission: LocationPermission): Boolean =
            hasLocationPermissionImpl(context, permission)
    }
}

interface LocationPermissionChangedNotifier {
    fun stop()
}

/**
 * Returns true at once below API 33 or when already granted. Otherwise it stays suspended until
 * RequestPermissionActivity resumes the continuation from its permission result.
 */
suspend fun Permissions.Companion.requestNotificationPermission(
    context: android.content.Context,
): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // permission dialog was introduced in API 33
        if (hasNotificationPermission(context)) {
            true
        } else {
            suspendCoroutine { continuation ->
                val intent = Intent(
                    context,
                    RequestPermissionActivity::class.java,
                )

                // The extra keys "Permissions" and "RequestCode" must match the ones
                // RequestPermissionActivity.onCreate reads.
                intent.putExtra(
                    "Permissions",
                    Manifest.permission.POST_NOTIFICATIONS,
                )

                // The continuation is stored before startActivity, so its request code is already
                // in the map when the result arrives.
                intent.putExtra(
                    "RequestCode",
                    RequestPermissionActivity.addContinuation(continuation),
                )

                // The flag is needed because the context may not be an Activity, and Android
                // rejects such a start without a new task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                context.startActivity(intent)
            }
        }
    } else {
        // permission is granted for API 32 or lower
        true
    }
}

private fun hasNotificationPermission(context: android.content.Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        checkPermission(context, Manifest.permission.POST_NOTIFICATIONS)
    } else {
        // permission is granted for API 32 or lower
        return true
    }
}

/**
 * Any result other than PERMISSION_GRANTED, such as a denial, yields false.
 */
private fun checkPermission(context: android.content.Context, permission: String): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        permission,
    ) == PackageManager.PERMISSION_GRANTED
}

fun hasLocationPermissionImpl(
    context: Context,
    permission: Permissions.LocationPermission,
): Boolean {
    // only fine location is checked, whatever permission level is asked for
    return checkPermission(context.ctx, Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * True whenever fine location is not granted, whether the user allowed only approximate location
 * or granted nothing at all.
 */
fun hasReducedAccuracyInformationImpl(context: Context): Boolean {
    return !checkPermission(context.ctx, Manifest.permission.ACCESS_FINE_LOCATION)
}

/**
 * Only the GPS provider counts, so a device with just network location enabled yields false.
 */
fun isLocationServiceEnabledImpl(context: Context): Boolean {
    val locationManager =
        context.ctx.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

suspend fun requestLocationPermissionImpl(
    context: Context,
    permission: Permissions.LocationPermission,
): Boolean {
    val hasPermissions = hasLocationPermissionImpl(context, permission)
    logger.debug { "hasPermissions: $hasPermissions" }
    if (hasPermissions) return true

    // Same suspend-and-resume flow as the notification request, and it always asks for
    // ACCESS_FINE_LOCATION.
    return suspendCoroutine { continuation ->
        val intent = Intent(context.ctx, RequestPermissionActivity::class.java)
        intent.putExtra("Permissions", Manifest.permission.ACCESS_FINE_LOCATION)
        intent.putExtra(
            "RequestCode",
            RequestPermissionActivity.addContinuation(continuation),
        )
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.ctx.startActivity(intent)
    }
}

/**
 * The factory shares its name with the interface and returns the Android implementation; the
 * callback receives both the permission level and the accuracy.
 */
fun LocationPermissionChangedNotifier(context: Context, callback: (Permissions.LocationPermission, Permissions.LocationAccuracy) -> Unit): LocationPermissionChangedNotifier {
    return AndroidLocationPermissionChangedNotifier(context, callback)
}
