/*
 * Checks containsPosition and distanceTo on a polygon with a hole, wrapped in a
 * GeometryCollection: points in the hole or beyond the outer ring are outside, and the distance
 * from inside the hole goes to the hole's nearest edge.
 */
package net.belteria.geojson

import net.belteria.geojson.utils.containsPosition
import net.belteria.geojson.utils.distanceTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PolygonTest {

    /**
     * A closed ring: the last position repeats the first.
     */
    private fun ring(west: Double, south: Double, east: Double, north: Double) =
        listOf(Position(west, south), Position(east, south), Position(east, north), Position(west, north), Position(west, south))

    /**
     * The hole spans 11.4..11.6 east by 48.4..48.6 north inside the one-degree outer ring.
     */
    private val withHole: Geometry = GeometryCollection(arrayOf(Polygon(listOf(ring(11.0, 48.0, 12.0, 49.0), ring(11.4, 48.4, 11.6, 48.6)))))

    @Test
    fun holeIsOutsideAndItsEdgeIsTheNearest() {
        assertTrue(withHole.containsPosition(Position(11.2, 48.5)))
        assertFalse(withHole.containsPosition(Position(11.5, 48.5)))
        assertFalse(withHole.containsPosition(Position(10.9, 48.5)))

        // 0.1° of longitude at 48.5° north, to the hole's east edge
        assertEquals(7366.0, withHole.distanceTo(Position(11.5, 48.5)), 5.0)
    }
}
