/*
 * Builds a tile file in memory (a header, a folder table, a leaf table and leaf text) and reads it
 * through a FileSource that records every byte range asked for. The tests check the stops and area
 * distances getNearbyAreas finds within a radius, that tiles far away are never read, how
 * removeAreaIds trims the result, that a folder whose table reads empty is skipped by both
 * StopProvider and BeaconProvider, and that getStopByAreaId finds an area only near the position
 * it is given.
 */
package net.belteria.gisprovider

import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.belteria.common.geo.Coordinate
import net.belteria.gisprovider.beacons.BeaconProvider
import net.belteria.gisprovider.stops.Stop
import net.belteria.gisprovider.stops.StopProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StopProviderTest {

    private val hbf = Coordinate(48.14, 11.56)
    private val nuremberg = Coordinate(49.4456, 11.0825)

    /**
     * Projected x and y with two decimals, joined by a semicolon, as the leaf lines use them.
     */
    private fun mrcv(lat: Double, lon: Double) = Coordinate(lat, lon).toMRCV().let { "%.2f;%.2f".format(it.x, it.y) }

    // Stops A (areas 100 m and 400 m north of hbf), B (445 m east) and C (2 km north) in a folder
    // around Munich; stop N in a folder around Nuremberg.
    private val nearLeaf = """
        S;A;Hbf;9162000;1;${mrcv(48.14, 11.56)};MVV:0|DB:1,2
        A;A1;Hbf Gleis 1;0;${mrcv(48.1409, 11.56)}
        A;A2;Hbf U1;-2;${mrcv(48.1436, 11.56)}
        S;B;Karlsplatz;9162000;0;${mrcv(48.14, 11.566)};MVV:0
        A;B1;Karlsplatz S;-1;${mrcv(48.14, 11.566)}
        S;C;Hohenzollernplatz;9162000;0;${mrcv(48.158, 11.56)};MVV:0
        A;C1;Hohenzollernplatz U2;-1;${mrcv(48.158, 11.56)}
    """.trimIndent()
    private val farLeaf = "S;N;Nürnberg Hbf;9564000;1;${mrcv(49.4456, 11.0825)};VGN:100\nA;N1;Nürnberg Hbf Gleis 1;0;${mrcv(49.4456, 11.0825)}"

    /**
     * Each range the provider reads, so a test can check which bytes were never fetched.
     */
    private val reads = mutableListOf<IntRange>()
    private val file = tileFile(hbf to nearLeaf, nuremberg to farLeaf)
    /**
     * Ranges include both ends; the copy is cut at the end of the file.
     */
    private val provider = StopProvider(FileSource { range ->
        reads += range
        file.copyOfRange(range.first, minOf(range.last + 1, file.size))
    })

    /**
     * One folder and one leaf per entry, each box the 100 km or 10 km cell around the coordinate.
     */
    private fun tileFile(vararg leaves: Pair<Coordinate, String>): ByteArray {
        val data = leaves.map { it.second.toByteArray() }
        // One byte and a four-byte count, then 16 bytes per folder entry, 16 per leaf entry, then
        // the leaf text.
        val buffer = ByteBuffer.allocate(5 + 32 * leaves.size + data.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(1).putInt(leaves.size)
        // Offset of the first leaf table, just past the header and all folder entries; with two
        // leaves it is 37.
        val tables = 5 + 16 * leaves.size
        // Writes the cell's x range and y range as shorts, each one cell wide, from the projected
        // coordinate divided by the cell size.
        fun box(coordinate: Coordinate, unit: Double) = coordinate.toMRCV().let {
            val x = (it.x / unit).toInt().toShort()
            val y = (it.y / unit).toInt().toShort()
            buffer.putShort(x).putShort((x + 1).toShort()).putShort(y).putShort((y + 1).toShort())
        }
        // Folder i points at its own 16-byte leaf table, which holds a single leaf entry.
        leaves.forEachIndexed { i, leaf -> box(leaf.first, 100000.0).putInt(tables + 16 * i).putInt(16) }
        // Leaf text starts right after the leaf tables (69 with two leaves), and each leaf entry
        // points at its text and its length.
        var offset = tables + 16 * leaves.size
        leaves.forEachIndexed { i, leaf -> box(leaf.first, 10000.0).putInt(offset).putInt(data[i].size); offset += data[i].size }
        data.forEach { buffer.put(it) }
        return buffer.array()
    }

    @Test
    fun nearbyAreasAreSortedWithTheirDistancesAndOnlyNearTilesAreRead() {
        // Within 500 m lie A and B; C, about 2 km north, does not.
        val result = provider.getNearbyAreas(hbf, radius = 500.0)

        assertEquals(listOf("A", "B"), result.stops.map { it.id })
        assertEquals(listOf("A1", "A2"), result.stops[0].areas.map { it.id })
        // Distances are per area: A1 about 100 m, A2 about 400 m, B1 about 445 m.
        assertEquals(100.1, result.distances[0][0], 0.5)
        assertEquals(400.4, result.distances[0][1], 0.5)
        assertEquals(445.3, result.distances[1][0], 0.5)
        // Nets are parsed as name and numbers, in the order of the leaf text.
        assertEquals(listOf(Stop.Net("MVV", listOf(0)), Stop.Net("DB", listOf(1, 2))), result.stops[0].nets)
        // Offset of the first byte of the far leaf text, which is last in the file.
        val farData = file.size - farLeaf.toByteArray().size
        assertTrue(reads.toString(), reads.none { farData in it })

        // Removing B1 leaves B with no area, so B drops out; A keeps only A2, whose 400 m becomes
        // its first distance.
        val withoutA1 = result.removeAreaIds(hashSetOf("A1", "B1"))
        assertEquals(listOf("A"), withoutA1.stops.map { it.id })
        assertEquals(listOf("A2"), withoutA1.stops[0].areas.map { it.id })
        assertEquals(400.4, withoutA1.distances[0][0], 0.5)
    }

    @Test
    fun aFolderWhoseTableCannotBeReadIsSkipped() {
        // The first (Munich) folder's table read gives no bytes, as a failed read does.
        fun firstTableUnreadable(file: ByteArray) = FileSource { range ->
            if (range.first == 5 + 16 * 2) ByteArray(0) else file.copyOfRange(range.first, minOf(range.last + 1, file.size))
        }

        // With the Munich folder skipped, nothing lies within 500 m.
        assertTrue(StopProvider(firstTableUnreadable(file)).getNearbyAreas(hbf, radius = 500.0).isEmpty())
        val beacons = tileFile(hbf to "u;1;1;A1;0;0;0", nuremberg to "u;1;2;N1;0;0;0")
        // The beacons of the second folder still come out, so a bad folder does not stop the rest.
        assertEquals(listOf("N1"), BeaconProvider(firstTableUnreadable(beacons)).beacons.map { it.globalId })
    }

    @Test
    fun stopByAreaIdHoldsOnlyThatArea() {
        // Lookup by area id near a projected position.
        val result = provider.getStopByAreaId("A2", hbf.toMRCV())

        assertEquals(listOf("A"), result.stops.map { it.id })
        assertEquals(listOf("A2"), result.stops[0].areas.map { it.id })
        // Looked up near the wrong position, the far area is not found.
        assertTrue(provider.getStopByAreaId("N1", hbf.toMRCV()).isEmpty())
        assertEquals("Nürnberg Hbf", provider.getStopByAreaId("N1", nuremberg.toMRCV()).stops.single().name)
    }
}
