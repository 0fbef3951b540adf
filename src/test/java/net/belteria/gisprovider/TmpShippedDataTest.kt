package net.belteria.gisprovider

import net.belteria.common.geo.Coordinate
import net.belteria.common.util.AndroidContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TmpShippedDataTest {
    @Test
    fun shipped() {
        val gis = GisProvider(AndroidContext(RuntimeEnvironment.getApplication()))
        println("TMP version=" + gis.dataVersion)
        val r = gis.stopProvider.getNearbyAreas(Coordinate(48.1405, 11.5600), radius = 500.0)
        r.stops.forEachIndexed { i, s -> println("TMP ${s.id} ${s.name} ${s.areas.map { it.id }} ${r.distances[i]}") }
        println("TMP near= " + gis.stopProvider.getNearbyStops(Coordinate(48.1372, 11.5755), 1000.0).stops.map { it.id })
        println("TMP beacons=" + gis.beaconProvider.beacons + " uuids=" + gis.beaconProvider.uuids)
        println("TMP find=" + gis.beaconProvider.find("b106c43c-a700-4f1c-ad4e-eef29b9ed4f1", 1, 2))
        val b = gis.beaconProvider.beacons.first()
        println("TMP byArea=" + gis.stopProvider.getStopByAreaId(b.globalId, b.coord).stops)
        println("TMP onTrack mid=" + gis.linkProvider.isOnTrack(Coordinate(48.13973, 11.56273)) + " off=" + gis.linkProvider.isOnTrack(Coordinate(48.1410, 11.5630)))
    }
}
