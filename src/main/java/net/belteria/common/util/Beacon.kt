/*
 * A sighted beacon, identified and ordered by uuid, then major, then minor; distance, rssi and
 * timestamp are ignored by equals, hashCode and compareTo, so sets merge repeated sightings.
 */
package net.belteria.common.util

data class Beacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val distance: Double = -1.0,
    val rssi: Int = 0
) : Comparable<Beacon> {

    /**
     * Set at creation and not a constructor property, so copy() gives a fresh timestamp.
     */
    val timestamp = DateTime()

    override fun compareTo(other: Beacon): Int {
        var compareValue = uuid.compareTo(other.uuid)
        if (compareValue != 0) return compareValue

        compareValue = major.compareTo(other.major)
        if (compareValue != 0) return compareValue

        compareValue = minor.compareTo(other.minor)
        return compareValue
    }

    // identity is defined by uuid, major and minor only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Beacon
        if (uuid != other.uuid) return false
        if (major != other.major) return false
        return minor == other.minor
    }

    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
}
