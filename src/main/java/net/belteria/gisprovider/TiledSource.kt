/*
 * Reads a tiled binary source lazily: a root header lists nodes, each node points to a table of
 * leafs, and each leaf points to a byte range that a subclass of Parser turns into infos. The root
 * is parsed once when TiledSource is built; loadUnloadTiles then loads or drops leaf tables and
 * leaf data by distance to a coordinate, while allInfos streams every info and frees each list
 * after use. A null leafs or infos field means not loaded.
 */
package net.belteria.gisprovider

import net.belteria.common.geo.BoundingBox
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.logger.Logging
import net.belteria.common.util.extensions.bytearray.readIntLE
import net.belteria.common.util.extensions.bytearray.readShortLE
import net.belteria.common.util.extensions.bytearray.toHexString

class TiledSource<I>(private val parser: Parser<I>) {
    abstract class Parser<I> (private val fileSource: FileSource) {
        private var format: Int = -1

        protected val logger = Logging.logger("TileProvider.Parser")

        fun parseRoot(): List<Node<I>> {
            logger.trace { "Reading slice ${0..4}" }
            // The header is five bytes, a format byte then a little-endian int count, so the
            // inclusive range 0..4 is used; an empty read yields no nodes.
            return fileSource.readSlice(0..4).let { headerBytes ->
                if (headerBytes.isEmpty()) return@let listOf()

                format = headerBytes[0].toInt()
                logger.trace { "Format $format" }
                val numFolders = headerBytes.readIntLE(1)
                logger.trace { "numFolders $numFolders" }
                // Each root entry is 16 bytes: a bounding box in the first 8, then table begin and
                // table length as ints, so three entries take bytes 5 until 53.
                val folderBytes = fileSource.readSlice((5) until (5 + numFolders * 16))
                logger.trace { "folderBytes ${folderBytes.toHexString()}" }
                (0 until numFolders * 16 step 16).map { currentPosition ->
                    Node<I>(
                        parseBoundingBox(folderBytes, currentPosition, 100000.0),
                        folderBytes.readIntLE(currentPosition + 8),
                        folderBytes.readIntLE(currentPosition + 12))
                }
            }
        }

        fun fillNodeLeafs(node: Node<I>) {
            // Returns early when the table is already loaded, so repeated calls do not reread it.
            node.leafs?.let { logger.trace { "FillNodeLeafs: node.leafs are set. returning" }; return }
            val bytes = fileSource.readSlice(node.tableBegin..(node.tableBegin + node.tableLength))
            if (bytes.isEmpty()) {
                logger.error { "Could not get bytes for node: $node" }
                return
            }
            // Leaf records are also 16 bytes; a tableLength of 32 gives two leafs, read at offsets
            // 0 and 16.
            node.leafs = (0 until node.tableLength step 16).map { currentPosition ->
                Leaf<I>(parseBoundingBox(bytes, currentPosition, 10000.0), bytes.readIntLE(currentPosition + 8), bytes.readIntLE(currentPosition + 12))
            }
            logger.trace { "FillNodeLeafs: loaded leafs: ${node.leafs}" }
        }

        fun fillLeafInfos(leaf: Leaf<I>) {
            // Already loaded infos are kept, so only unloaded leafs cost a read.
            leaf.infos?.let { logger.trace { "FillLeafInfos: leaf.infos already set" } ; return }
            fileSource.readSlice(leaf.dataBegin until (leaf.dataBegin + leaf.dataLength)).let {
                if (it.isEmpty()) {
                    logger.error { "FillLeafInfos: Bytes are null: $leaf" }
                    return
                }
                leaf.infos = parseBytes(it)
            }
            logger.trace { "FillLeafInfos: Loaded ${leaf.infos?.size} infos" }
        }

        /**
         * The four shorts are read as min and max pairs: offsets 0 and 4 form the first corner, 2
         * and 6 the second, each scaled, so 12 with factor 10000.0 becomes 120000.0.
         */
        private fun parseBoundingBox(byteArray: ByteArray, start: Int = 0, multiplyBy: Double = 1.0) =
            BoundingBox(
                Coordinate2d(byteArray.readShortLE(start) * multiplyBy, byteArray.readShortLE(start + 4) * multiplyBy),
                Coordinate2d(byteArray.readShortLE(start + 2) * multiplyBy, byteArray.readShortLE(start + 6) * multiplyBy))


        protected abstract fun parseBytes(byteArray: ByteArray): List<I>
    }

    data class Node<InfoClass>(
        val boundingBox: BoundingBox,
        val tableBegin: Int,
        val tableLength: Int,
        var leafs: List<Leaf<InfoClass>>? = null) {
        /**
         * A node is near when its box lies closer than minDistance to the coordinate.
         */
        fun shouldLoad(coord: Coordinate2d, minDistance: Double = 1000.0): Boolean {
            return boundingBox.distance(coord) < minDistance
        }
    }

    data class Leaf<InfoClass>(
        val boundingBox: BoundingBox,
        val dataBegin: Int,
        val dataLength: Int,
        var infos: List<InfoClass>? = null) {
        fun shouldLoad(coord: Coordinate2d, minDistance: Double = 1000.0): Boolean {
            return boundingBox.distance(coord) < minDistance
        }
    }

    /**
     * Parsing happens during construction, so building a TiledSource reads the header at once.
     */
    private val nodes = parser.parseRoot()

    /**
     * Yields only what is already loaded and never reads the source.
     */
    fun loadedInfos() = sequence {
        nodes.forEach {
            it.leafs?.forEach { leaf ->
                leaf.infos?.let { yieldAll(it) }
            }
        }
    }

    fun allInfos() = sequence {
        nodes.forEach {
            if (it.leafs.isNullOrEmpty()) parser.fillNodeLeafs(it)
            // A node whose table could not be read has no leafs and is skipped.
            it.leafs?.forEach { leaf ->
                if (leaf.infos.isNullOrEmpty()) parser.fillLeafInfos(leaf)
                yieldAll(leaf.infos?: emptyList())
                // Clearing after yielding keeps one leaf's infos in memory at a time, but also
                // drops data loaded by loadUnloadTiles.
                leaf.infos = null
            }
            it.leafs = null
        }
    }

    fun loadUnloadTiles(coord: Coordinate2d) {
        nodes.forEach {
            // Far nodes lose their whole leaf table; near nodes keep near leafs filled and clear
            // far ones.
            if (!it.shouldLoad(coord)) it.leafs = null
            else {
                parser.fillNodeLeafs(it)
                it.leafs?.forEach { leaf ->
                    if (leaf.shouldLoad(coord))
                        parser.fillLeafInfos(leaf)
                    else leaf.infos = null
                }
            }
        }
    }
}
