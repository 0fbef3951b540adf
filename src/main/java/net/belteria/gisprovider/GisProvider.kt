package net.belteria.gisprovider

import net.belteria.common.util.Context
import net.belteria.gisprovider.beacons.BeaconProvider
import net.belteria.gisprovider.generic.FileProvider
import net.belteria.gisprovider.links.LinkProvider
import net.belteria.gisprovider.stops.StopProvider

/**
 * The GIS data shipped as assets (a copy in filesDir takes precedence, see ResourcesManager):
 * gis_stops.bin, gis_beacons.bin and gis_links.bin in the layout TiledSource reads, and
 * gis_version.txt. The tiles are read only when a provider is first used.
 */
class GisProvider(context: Context) {
    val fileProvider = FileProvider(context.resourcesManager)

    val dataVersion by lazy { DataVersion(fileProvider.readFile("gis_version.txt").trim().ifEmpty { null }) }

    val stopProvider by lazy { StopProvider(FileSource(context.resourcesManager, "gis_stops.bin")) }

    val beaconProvider by lazy { BeaconProvider(FileSource(context.resourcesManager, "gis_beacons.bin")) }

    val linkProvider by lazy { LinkProvider(FileSource(context.resourcesManager, "gis_links.bin")) }
}
