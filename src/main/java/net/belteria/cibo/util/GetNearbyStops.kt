/*
 * Finds stops near the device by running a beacon scan and a location lookup at the same time,
 * preferring a non-empty beacon result over a non-empty location result. getNearbyStops checks
 * location services and permissions first, then starts both lookups. Each helper wraps its work in
 * runCatching, so a failure in one completes its Result instead of cancelling its sibling. When
 * neither lookup yields stops, a stored ErrorException is rethrown: the location one before the
 * beacon one. Otherwise NoStopsNearby is thrown.
 */
package net.belteria.cibo.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.belteria.cibo.Error
import net.belteria.cibo.ErrorCode
import net.belteria.cibo.Stop
import net.belteria.cibo.configuration.Configuration
import net.belteria.common.logger.Logging
import net.belteria.common.util.BeaconScanner2
import net.belteria.common.util.Context
import net.belteria.common.util.Permissions
import net.belteria.common.util.SystemLocationProvider
import net.belteria.tracking.ProviderType
import net.belteria.tracking.TrackingController

private const val logTag = "GetNearbyStops"
private val logger = Logging.logger(logTag)

internal suspend fun getNearbyStops(
    trackingController: TrackingController,
    config: Configuration,
    context: Context,
): List<Stop> = coroutineScope {
    // Runs before either async starts, so a permission error is thrown before any scan or location
    // request begins.
    checkLocationPermissions(context)
    val geofencing = async { getNearbyStopsLocation(trackingController, config, context) }
    val beacon = async { getNearbyBeacons(trackingController, config, context) }
    // Beacon results take precedence over location results
    for (lookup in listOf(beacon, geofencing)) {
        // Awaiting beacon first means its stops win even if location finished earlier; a failed or
        // empty beacon result falls through to geofencing.
        val stops = lookup.await().getOrNull()
        if (stops != null && stops.isNotEmpty()) {
            return@coroutineScope stops
        }
    }
    // The block runs only on failure, and failures other than ErrorException are dropped here. The
    // location error is reported ahead of the beacon error, the reverse of the success order.
    geofencing.await().getOrElse { if (it is ErrorException) throw it }
    beacon.await().getOrElse { if (it is ErrorException) throw it }
    // Reached when both lookups returned empty lists or failed without an ErrorException.
    throw ErrorException(Error(ErrorCode.NoStopsNearby))
}

private suspend fun getNearbyBeacons(
    trackingController: TrackingController,
    config: Configuration,
    context: Context,
): Result<List<Stop>> = runCatching {
    // Without BLE configured, the beacon lookup succeeds at once with an empty list, so it never
    // delays or fails the caller.
    if (config.trackingConfiguration.providers.contains(ProviderType.LocationBLE).not()) {
        return Result.success(emptyList())
    }
    val gisProvider = trackingController.gisProvider
    val beacons = gisProvider.beaconProvider
    val provider = gisProvider.stopProvider

    val scanner = BeaconScanner2(context, beacons.uuids)
    // take(2) comes before filterNot, so at most two scan emissions are examined. firstOrNull
    // yields the first non-empty one, or null if both were empty. Scan exceptions are logged and
    // treated as no beacons.
    val beaconIds = runCatching {
        scanner
            .asFlow(2.5.toDuration(DurationUnit.SECONDS))
            .map { foundBeacons ->
                foundBeacons.mapNotNull { beacons.find(it) }
            }
            .onEach { logger.debug("Beacons") { it.toString() } }
            .take(2)
            .filterNot { it.isEmpty() }
            .firstOrNull()
    }.getOrElse {
        logger.error(it) {}
        emptyList()
    } ?: emptyList()

    // Each beacon is looked up by area first, falling back to lookup by id. Stops that are not
    // found or are ignored by the area of validity are logged and dropped.
    val stops = beaconIds.mapNotNull {
        var searchResult = provider.getStopByAreaId(it.globalId, it.coord)
        if (searchResult.isEmpty()) {
            searchResult = provider.getStopById(it.globalId, it.coord)
        }
        val gisStop = searchResult.stops.firstOrNull()
        val stopInfo = gisStop?.toStopInfo()
        if (stopInfo != null && config.areaOfValidity.isIgnored(stopInfo).not()) {
            stopInfo.toStop()
        } else {
            logger.error(logTag) { "Could not find stop with beacon-id: ${it.globalId}" }
            null
        }
    }

    // Several beacons can resolve to the same stop; only the first per globalId is kept.
    stops.distinctBy { it.globalId }
}

private suspend fun getNearbyStopsLocation(
    trackingController: TrackingController,
    config: Configuration,
    context: Context,
): Result<List<Stop>> = runCatching {
    // Null after 10 seconds without a fix becomes CouldNotGetCurrentPosition below.
    val location = withTimeoutOrNull(10.toDuration(DurationUnit.SECONDS)) {
        SystemLocationProvider(
            emptyList(),
            context
        ).oneTimeLocation()
    }
    logger.debug { "Location: $location" }
    if (location == null) {
        logger.error { "Failed to obtain location. (Timeout)" }
        throw ErrorException(Error(ErrorCode.CouldNotGetCurrentPosition))
    }
    // The mock check comes first, so an inaccurate mock location reports DetectedMockLocation. For
    // accuracy, 500 passes and 501 is rejected.
    if (location.isMockLocation && !config.allowMockLocationForCheckInOut) {
        logger.error { "Detected mock location." }
        throw ErrorException(Error(ErrorCode.DetectedMockLocation))
    } else if (location.accuracy > 500) {
        logger.error { "Dismissing location because of bad accuracy. $location" }
        throw ErrorException(Error(ErrorCode.CouldNotGetCurrentPosition))
    }

    val nearbyStops =
        trackingController.gisProvider.stopProvider.getNearbyAreas(location.wgs84, radius = 500.0)
    val result = mutableListOf<Stop>()
    nearbyStops.stops.forEachIndexed { i, gisStop ->
        val wgs84 = gisStop.coord.toWGS84()
        // Takes column 0 of the row at the stop's own index, relying on distances being parallel
        // to stops.
        val distance = nearbyStops.distances[i][0]
        result.add(Stop(gisStop.name, gisStop.id, distance, wgs84.lat, wgs84.lon))
    }
    result
}

@Throws(ErrorException::class)
private suspend fun checkLocationPermissions(context: Context) {
    if (!Permissions.isLocationServiceEnabled(context)) {
        logger.error { "LocationServices disabled!" }
        val error = Error(ErrorCode.LocationServicesDisabled)
        throw ErrorException(error)
    }
    val permission = withContext(Dispatchers.Main) {
        Permissions.requestLocationPermission(
            context,
            Permissions.LocationPermission.WHEN_IN_USE
        )
    }
    if (!permission) {
        logger.error { "Missing location permission!" }
        val error = Error(ErrorCode.MissingLocationPermission)
        throw ErrorException(error)
    }

    val reducedAccuracyPermission = withContext(Dispatchers.Main) {
        Permissions.hasReducedAccuracyInformation(context)
    }

    // Even with permission granted, reduced-accuracy locations are rejected outright.
    if (reducedAccuracyPermission) {
        logger.error { "Reduced location accuracy permission" }
        val error = Error(ErrorCode.ReducedAccuracyLocations)
        throw ErrorException(error)
    }
}
