/*
 * Converts an Android location fix into the app's SystemLocation, mapping each optional reading
 * only when its has-check passes.
 */
package net.belteria.common.util

import android.location.Location
import android.os.Build
import net.belteria.common.geo.Coordinate

/**
 * Values the fix does not carry stay null; the bearing becomes the course.
 */
fun Location.toSystemLocation(): SystemLocation {
    // Location.time is in milliseconds since the epoch, so 1500 ms becomes 1.5 s; the mock flag
    // reads isMock from Android 12 on, the older field before.
    return SystemLocation(
        wgs84 = Coordinate(latitude, longitude),
        accuracy = accuracy.toDouble(),
        altitude = if (hasAltitude()) altitude else null,
        speed = if (hasSpeed()) speed.toDouble() else null,
        course = if (hasBearing()) bearing.toDouble() else null,
        timeStamp = DateTime(time / 1000.0),
        isMockLocation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) isMock else @Suppress("DEPRECATION") isFromMockProvider,
    )
}
