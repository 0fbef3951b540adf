package net.belteria.cibo

/**
 * An entry of the backend's attribute list for one usage.
 */
data class Attribute(val id: Int, val key: String, val description: String, val usage: Int)
