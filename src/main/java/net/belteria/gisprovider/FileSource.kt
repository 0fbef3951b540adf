package net.belteria.gisprovider

import net.belteria.common.io.ResourcesManager

/**
 * Random access to one data file; a slice that cannot be read is empty.
 */
fun interface FileSource {
    fun readSlice(range: IntRange): ByteArray
}

fun FileSource(resourcesManager: ResourcesManager, path: String) =
    FileSource { range -> resourcesManager.readFileSlice(path, range) ?: ByteArray(0) }
