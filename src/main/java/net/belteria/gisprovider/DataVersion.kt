package net.belteria.gisprovider

/**
 * The name of the GIS data set, null when none is shipped.
 */
data class DataVersion(val name: String?)
