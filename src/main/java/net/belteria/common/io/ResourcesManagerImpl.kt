/*
 * Looks up app data first under the app's internal files directory and then among the packaged
 * assets, so a file written under filesDir hides the asset with the same relative path. readFile,
 * readFileSlice and ls take this two-step route, while fileExists looks only in the assets. The
 * documents and temp folders are filesDir and cacheDir.
 */
package net.belteria.common.io

import android.content.Context

internal class ResourcesManagerImpl(private val ctx: Context): ResourcesManager {

    private val fm = FileManager()

    override fun readFile(path: String): ByteArray? {
        // A leading slash is removed, so "/a.bin" maps to "a.bin" and "/tiles/a.bin" to
        // "tiles/a.bin"; inner slashes stay.
        val assetsPath = path.removePrefix("/")

        // The stripped path is joined to filesDir with one slash, so "/tiles/a.bin" becomes
        // "<filesDir>/tiles/a.bin".
        val filePath = ctx.filesDir.absolutePath + "/" + assetsPath

        return if(fm.fileExists(filePath)){
            fm.readFile(filePath)
        } else {
            try{
                val inputStream = ctx.assets.open(assetsPath)
                val result = inputStream.readBytes()
                inputStream.close()

                result
            } catch (e: Exception){
                null
            }
        }
    }

    override fun readFileSlice(path: String, range: IntRange): ByteArray? {
        val assetsPath = path.removePrefix("/")

        val filePath = ctx.filesDir.absolutePath + "/" + assetsPath

        return if(fm.fileExists(filePath)){
            fm.readFileSlice(filePath, range)
        } else {
            try{
                val byteArray = ByteArray(range.count())
                // openFd throws for an asset stored compressed in the package, and that lands in
                // the catch below, which logs it and returns null.
                val assetFileDescriptor = ctx.assets.openFd(assetsPath)
                val inputStream = assetFileDescriptor.createInputStream()
                inputStream.skip(range.first.toLong())
                inputStream.read(byteArray, 0, range.count())
                inputStream.close()
                assetFileDescriptor.close()
                byteArray
            } catch (e: Exception){
                logger.error(e){ "readFileSlice - error" }
                null
            }
        }
    }

    override fun readFileString(path: String): String? {
        val byteArray = readFile(path) ?: return null

        // decodeToString reads the bytes as UTF-8.
        return byteArray.decodeToString()
    }

    override fun fileExists(path: String): Boolean {
        // Only the assets are checked, and the path is passed as given, without removing a leading
        // slash the way readFile does.
        return try{
            val inputStream = ctx.assets.open(path)
            inputStream.close()
            true
        } catch (e: Exception){
            false
        }
    }


    override fun ls(path: String): List<String> {
        // Here a slash is added instead of removed, because filesDir is appended below with no
        // separator of its own.
        val assetsPath = if (path.startsWith("/")) path else "/$path"

        val filePath = ctx.filesDir.absolutePath + assetsPath

        var files = fm.ls(filePath)

        // An empty listing from filesDir, whether the folder is missing or empty, falls back to
        // the assets, so an empty local folder never hides asset entries.
        if(files.isEmpty()){
            files = ctx.assets.list(path)?.toList() ?: emptyList()
        }

        return files
    }

    override fun documentsFolder(): String {
        return ctx.filesDir.absolutePath
    }

    override fun tempFolder(): String {
        return ctx.cacheDir.absolutePath
    }

    override fun createFileInDocumentsFolder(name: String): File {
        return File(documentsFolder() + "/" + name)
    }

    override fun createTempFile(prefix: String, suffix: String): File {
        return File(tempFolder() + "/" + prefix + suffix)
    }
}
