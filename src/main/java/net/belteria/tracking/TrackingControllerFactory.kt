/*
 * Builds a TrackingController from a configuration. It wraps the Android context, sets up a log
 * file once per process, and creates one GisProvider that all providers share. It then makes one
 * provider for each requested type. Providers are built in ProviderType declaration order, not in
 * the order of the configuration list. So StopInfo and RouteInfo succeed only if a location
 * provider was added earlier in that same pass. The resulting list keeps that order and is handed
 * to TrackingControllerImpl.
 */
package net.belteria.tracking

import android.content.Context
import net.belteria.common.io.File
import net.belteria.common.logger.LoggingConfiguration
import net.belteria.common.logger.consoleOutputAppender
import net.belteria.common.util.AndroidContext
import net.belteria.gisprovider.GisProvider
import net.belteria.tracking.ProviderType.*
import net.belteria.tracking.providers.LocationProvider
import net.belteria.tracking.providers.Provider
import net.belteria.tracking.providers.altitudeInfo.AltitudeInfoProvider
import net.belteria.tracking.providers.batteryInfo.BatteryInfoProvider
import net.belteria.tracking.providers.beaconInfo.BeaconInfoProvider
import net.belteria.tracking.providers.location.FusedLocationProvider
import net.belteria.tracking.providers.location.SystemLocationProvider
import net.belteria.tracking.providers.routeInfo.RouteInfoProvider
import net.belteria.tracking.providers.stopInfo.StopInfoProvider
import net.belteria.tracking.providers.vehicleInfo.ivanto.IvantoVehicleInfoProvider
import net.belteria.tracking.util.initLogger

object TrackingControllerFactory {

    /**
     * Kept on the singleton object, so it lives for the whole process and stays null until the
     * first create call.
     */
    private var logFile: File? = null

    /**
     * Returns null until create has run at least once.
     */
    fun logFilePath() = logFile?.path()

    /**
     * Each call builds a new LoggingConfiguration and a new appender from consoleOutputAppender()
     * before adding or removing it.
     */
    fun setConsoleLoggingEnabled(value: Boolean) {
        if (value) {
            LoggingConfiguration().addAppender(consoleOutputAppender())
        } else {
            LoggingConfiguration().removeAppender(consoleOutputAppender())
        }
    }

    fun create(configuration: TrackingConfiguration, ctx: Context): TrackingController {
        val context = AndroidContext(ctx)

        // The shared log file is initialized only once per process
        if (logFile == null) {
            logFile = initLogger(context)
        }

        val gisProvider = GisProvider(context)
        val providers = mutableListOf<Provider>()

        // The loop walks the enum values and checks each for membership, so duplicates in the
        // configuration build only one provider. For example, [BatteryInfo, BatteryInfo] yields a
        // single BatteryInfoProvider.
        ProviderType.values().forEach {
            if (configuration.providers.contains(it)) {
                providers.add(
                    when (it) {
                        // Location and LocationGPS both map to SystemLocationProvider, so listing
                        // both creates two separate instances.
                        LocationGPS, Location -> {
                            SystemLocationProvider(context = context)
                        }
                        // The inner SystemLocationProvider here is a fresh instance owned by the
                        // fused provider and is not added to the list itself.
                        LocationBLE -> {
                            FusedLocationProvider(
                                SystemLocationProvider(context = context),
                                BeaconInfoProvider(context, gisProvider)
                            )
                        }
                        StopInfo -> {
                            // The find only sees providers added earlier in this loop and takes
                            // the first LocationProvider. A configuration of just [StopInfo]
                            // therefore throws.
                            val locationProvider = providers.find { it is LocationProvider } as LocationProvider?
                                ?: throw Exception("Missing LocationProvider in Configuration.Providers")

                            StopInfoProvider(locationProvider, configuration.stopInfoProviderConfiguration, gisProvider)
                        }
                        RouteInfo -> {
                            // Same lookup as for StopInfo: this throws unless a provider
                            // implementing LocationProvider was built before RouteInfo.
                            val locationProvider = providers.find { it is LocationProvider } as LocationProvider?
                                ?: throw Exception("Missing LocationProvider in Configuration.Providers")

                            RouteInfoProvider(locationProvider, gisProvider)
                        }
                        VehicleInfoIvanto -> {
                            // Unlike the other providers, this one gets only the file provider
                            // from the shared GisProvider.
                            IvantoVehicleInfoProvider(context, gisProvider.fileProvider)
                        }
                        AltitudeInfo -> {
                            AltitudeInfoProvider(context = context)
                        }
                        BatteryInfo -> {
                            BatteryInfoProvider(context = context)
                        }
                    }
                )
            }
        }

        // The controller subscribes to every provider in this list when it is constructed.
        return TrackingControllerImpl(gisProvider, providers)
    }
}
