package net.belteria.gisprovider.generic

import net.belteria.common.io.ResourcesManager

/**
 * Reads a whole data file as text; a missing file gives "".
 */
fun interface FileProvider {
    fun readFile(name: String): String
}

fun FileProvider(resourcesManager: ResourcesManager) =
    FileProvider { name -> resourcesManager.readFileString(name) ?: "" }
