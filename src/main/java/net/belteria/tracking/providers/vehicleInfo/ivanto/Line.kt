/*
 * Holds the fields decoded from one beacon advertisement, with equality and hashing based only on
 * name and direction.
 */
package net.belteria.tracking.providers.vehicleInfo.ivanto

data class Line(
    val name: String? = null,
    val direction: String? = null,
    val nextStop: String? = null,
    val vehicleId: String? = null,
    val uuid: String? = null,
    val services: Byte = 0x00,
    val efaId: String? = null,
    val bytes: ByteArray? = null,
) {
    /**
     * Lines with the same name and direction are equal even when nextStop, services, efaId or
     * bytes differ, and hashCode mixes only those same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as Line
        if (name != other.name) return false
        if (direction != other.direction) return false
        return true
    }

    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (direction?.hashCode() ?: 0)
        return result
    }
}
