/*
 * Stores one trip's tracking data on disk and later rebuilds it into a Bundle. Four private
 * appenders each wrap a FileAppender that writes one JSON record per line. Events and beacon
 * sightings arrive through TrackingController listener callbacks, log messages arrive through the
 * logging Appender interface, and check-out info is added directly. start must run first, because
 * it creates each file and appends are skipped while a file is absent. Reads decode the files
 * again on every call, and lastSentInfo keeps the last sent state in a file of its own.
 */
package net.belteria.tracking

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import net.belteria.common.io.File
import net.belteria.common.io.FileManager
import net.belteria.common.logger.Appender
import net.belteria.common.logger.LoggingConfiguration
import net.belteria.common.logger.Logging
import net.belteria.common.logger.LoggingLevel
import net.belteria.common.util.Context
import net.belteria.common.util.DateTime
import net.belteria.common.util.ISO8601DateTimeSerializer

/**
 * Keeps one trip's data under "belteria/<id>/", with one file per kind of record and one JSON object
 * per line.
 */
internal class BundleBuilder(
        context: Context,
        id: String
) {
    private val storageDir: File = createFile(context, "belteria/$id/")
    private val logAppender = LogAppender(createFile(context, "belteria/$id/logs.txt"))
    private val eventAppender = EventAppender(createFile(context, "belteria/$id/events.txt"))
    private val beaconAppender = BeaconAppender(createFile(context, "belteria/$id/beacons.txt"))
    private val checkOutInfoAppender = CheckOutInfoAppender(createFile(context, "belteria/$id/checkOutInfo.txt"))

    /**
     * Only the setter stores a value in the backing field. A value decoded from lastSent.txt is
     * returned but not cached, so each read goes back to the file until the setter runs. A missing
     * file, a failed read or invalid JSON each give null.
     */
    var lastSentInfo: LastSentInfo? = null
        get() {
            val lastSentInfo = field
            if (lastSentInfo != null) {
                return lastSentInfo
            }

            return if (!lastSentFile.exists()) {
                null
            } else {

                val lastSentBytes = lastSentFile.read()
                if (lastSentBytes == null) {
                    builderLogger.error { "LastSentFile does not exists!" }
                    null
                } else {
                    try {
                        Json.decodeFromString<LastSentInfo?>(
                            lastSentBytes.decodeToString()
                        )
                    } catch (exception: Throwable) {
                        Logging.logger("Tracking").error(exception) { "Exception when decoding `lastSentFile`" }
                        null
                    }
                }
            }
        }
        set(lastSentInfo) {
            // The file is recreated, not appended to, so it holds only the latest value. Assigning
            // null writes the JSON literal null, which the getter decodes back to null.
            lastSentFile.remove()
            lastSentFile.create()

            lastSentFile.write(
                Json.encodeToString(LastSentInfo.serializer().nullable, lastSentInfo)
            )
            // The field is set only after the write, so if the write throws, the previous cached
            // value stays.
            field = lastSentInfo
        }

    /**
     * Initialised during construction like the other properties, so its position after the property
     * that use it has no effect.
     */
    private val lastSentFile = createFile(context, "belteria/$id/lastSent.txt")

    /**
     * These four properties decode their file on each access and keep nothing in memory.
     */
    val beacons
        get() = beaconAppender.beacons()

    val checkOutInfo
        get() = checkOutInfoAppender.checkOutInfo()

    val events
        get() = eventAppender.events()

    val logs
        get() = logAppender.logEntries()

    /**
     * The directory is made as a side effect of FileAppender.create during start.
     */
    fun exists(): Boolean = storageDir.exists()

    /**
     * Each file is created before its source is registered, so early records are not dropped by
     * the existence check in FileAppender.append.
     */
    fun start(trackingController: TrackingController) {
        logAppender.start()
        eventAppender.start(trackingController)
        beaconAppender.start(trackingController)
        checkOutInfoAppender.start()
    }

    /**
     * CheckOutInfoAppender registers nothing, so it has no stop. The files stay on disk until
     * delete.
     */
    fun stop(trackingController: TrackingController) {
        eventAppender.stop(trackingController)
        beaconAppender.stop(trackingController)
        logAppender.stop()
    }

    fun delete() {
        storageDir.remove()
    }

    private fun createFile(context: Context, path: String) =
        context.resourcesManager.createFileInDocumentsFolder(path)

    fun addEvent(event: Event) {
        eventAppender.onUpdate(event)
    }

    fun addCheckOutInfo(info: Bundle.CheckOutInfo) {
        checkOutInfoAppender.add(info)
    }

    /**
     * Returns null when no events are stored, because the timestamps need a first and a last
     * event. It also returns null when building throws, and then the full event list is logged.
     */
    fun getBundle(context: Context, tripId: String? = null, clientName: String? = null, organizationName: String? = null): Bundle? {
        val events: List<Event> = eventAppender.events()
        return try {
            if (events.isEmpty()) {
                builderLogger.error { "getBundle: events list is empty!" }
                return null
            }

            val logEntries = logAppender.logEntries()
            val beacons = beaconAppender.beacons()
            // A failure that only affects waypoints does not lose the bundle; it becomes null
            // wayPoints.
            val waypoints =
                runCatching { Bundle.WayPoint.fromEvents(events) }
                    .getOrNull()
            val additionalInfo = Bundle.AdditionalInfo.createWithContext(context)
            // For example, events at 10:00 and 10:40 give Timestamps(10:00, 10:40, now).
            val timestamps = Bundle.Timestamps(events.first().datetime, events.last().datetime, DateTime())

            Bundle(
                tripId = tripId, clientName = clientName, organizationName = organizationName,
                timestamps = timestamps,
                wayPoints = waypoints,
                beacons = beacons,
                additionalInfo = additionalInfo,
                rawData = events,
                logs = logEntries
            )
        } catch (e: Throwable) {
            builderLogger.error(e) { "getBundle: encountered Exception!" }
            builderLogger.error { "getBundle: Events ${events}" }
            null
        }
    }

    /**
     * Forms the whole content of lastSent.txt. datetime defaults to the time of construction and
     * is written through ISO8601DateTimeSerializer.
     */
    @kotlinx.serialization.Serializable
    data class LastSentInfo(
            val numEvents: Int,
            val waypoints: List<Bundle.WayPoint>,
            @kotlinx.serialization.Serializable(with = ISO8601DateTimeSerializer::class)
            val datetime: DateTime = DateTime()
    )

    /**
     * The default Json settings encode each entry on one line, which is what lets entries() split
     * the file by lines.
     */
    private class FileAppender<T>(val file: File, private val serializer: KSerializer<T>) {
        fun append(entry: T) {
            // Records that arrive before create, or while the file is absent, are dropped rather
            // than creating the file here.
            if (!file.exists()) return
            val serializedUpdate = Json.encodeToString(serializer, entry)

            file.useLocked {
                it.appendLine(serializedUpdate)
            }
        }

        fun create() {
            builderLogger.trace { "Creating file at ${file.path()}"}

            val fileManager = FileManager()
            // Everything before the last '/', so ".../belteria/abc/logs.txt" gives ".../belteria/abc". A
            // failed mkdirs is only logged, and file creation is still attempted.
            val directoryPath = file.path().substringBeforeLast('/')
            if (!fileManager.exists(directoryPath)) {
                builderLogger.trace { "Creating directory $directoryPath" }
                if (!fileManager.mkdirs(directoryPath)) {
                    builderLogger.error { "Creating directory failed! $directoryPath" }
                }
            } else {
                builderLogger.trace { "Directory already exists: $directoryPath" }
            }

            if (!file.exists()) {
                builderLogger.trace { "Creating file ${file.path()}" }
                if (!file.create()) {
                    builderLogger.error { "Creating file failed! $directoryPath" }
                }
            } else {
                builderLogger.trace { "File already exists ${file.path()}" }
            }
        }

        fun remove() {
            file.remove()
        }

        /**
         * Null when the file is absent or readText yields nothing; entries() turns both cases into
         * an empty list.
         */
        fun lines(): Sequence<String>? {
            if (!file.exists()) {
                return null
            }

            return file.readText()?.lineSequence()
        }

        fun entries() =
            lines()?.filter { it.isNotEmpty() }?.mapNotNull {
                try {
                    Json.decodeFromString(serializer, it)
                } catch (e: Throwable) {
                    val loggerName = this::class.simpleName ?: "FileAppender"
                    Logging.logger(loggerName).error(e) { "Failed to decode string '$it'" }
                    null
                }
            }?.toList() ?: listOf()
    }

    /**
     * Once registered by start, writes INFO, WARN and ERROR messages to logs.txt and drops TRACE
     * and DEBUG.
     */
    private class LogAppender(file: File) : Appender {
        private val fileAppender = FileAppender(file, Bundle.LogEntry.serializer())
        fun start() {
            fileAppender.create()
            LoggingConfiguration().addAppender(this)
        }

        fun stop() {
            LoggingConfiguration().removeAppender(this)
        }

        fun logEntries() = fileAppender.entries()

        override fun trace(message: Any?) {
            // noop
        }

        override fun debug(message: Any?) {
            // noop
        }

        override fun info(message: Any?) {
            log(message.toString(), LoggingLevel.INFO.ordinal)
        }

        override fun warn(message: Any?) {
            log(message.toString(), LoggingLevel.WARN.ordinal)
        }

        override fun error(message: Any?) {
            log(message.toString(), LoggingLevel.ERROR.ordinal)
        }

        private fun log(message: String, lvl: Int) {
            // Removes everything up to and including the first ": ", so "Tracking: started"
            // becomes "started". A message without that separator is kept whole. The stored level
            // is the LoggingLevel ordinal plus one.
            val truncated = message.substringAfter(": ")
            fileAppender.append(Bundle.LogEntry(truncated, lvl + 1, DateTime()))
        }
    }

    /**
     * Writes each beacon at most once per instance, using equality against currentBeacons. The set
     * lives only in memory, so a new instance can append a beacon again; beacons() removes such
     * repeats with distinct().
     */
    private class BeaconAppender(file: File) : TrackingController.Listener {
        private val currentBeacons: MutableSet<Bundle.Beacon> = mutableSetOf()
        private val fileAppender = FileAppender(file, Bundle.Beacon.serializer())
        fun start(trackingController: TrackingController) {
            fileAppender.create()
            trackingController.addListener(this)
        }

        fun stop(trackingController: TrackingController) {
            trackingController.removeListener(this)
        }

        fun beacons(): List<Bundle.Beacon> = fileAppender.entries().distinct()

        override fun onUpdate(event: Event) {
            if (event.action != Event.Action.BeaconUpdate)  return

            // A BeaconUpdate event must carry beaconInfo, or this line throws. Each beacon is
            // stamped with the event's datetime before it is compared against currentBeacons.
            val beacons = event.beaconInfo!!.map {
               Bundle.Beacon(it.uuid, it.major, it.minor, event.datetime)
            }

            beacons.forEach {
                if (currentBeacons.add(it)) {
                    fileAppender.append(it)
                }
            }
        }

    }

    /**
     * Registers no listener; records come only from addCheckOutInfo, and reads drop repeated
     * entries.
     */
    private class CheckOutInfoAppender(file: File) {
        private val fileAppender = FileAppender(file, Bundle.CheckOutInfo.serializer())

        fun start() {
            fileAppender.create()
        }

        fun checkOutInfo(): List<Bundle.CheckOutInfo> = fileAppender.entries().distinct()
        fun add(checkOutInfo: Bundle.CheckOutInfo) {
            fileAppender.append(checkOutInfo)
        }
    }

    /**
     * Keeps every tracking event except beacon updates, which BeaconAppender stores.
     */
    private class EventAppender(file: File) : TrackingController.Listener {
        private val fileAppender = FileAppender(file, Event.serializer())

        fun start(trackingController: TrackingController) {
            fileAppender.create()
            trackingController.addListener(this)
        }

        fun stop(trackingController: TrackingController) {
            trackingController.removeListener(this)
        }

        override fun onUpdate(event: Event) {
            if (event.action == Event.Action.BeaconUpdate)  return

            // Beacon lists are removed before writing, so events.txt holds only the event itself.
            // copy leaves the original event, which other listeners still receive, unchanged.
            if (event.beaconInfo == null) {
                return fileAppender.append(event)
            } else {
                val eventWithoutBeacons = event.copy(beaconInfo = null)
                fileAppender.append(eventWithoutBeacons)
            }
        }

        fun events(): List<Event> {
            return fileAppender.entries()
        }
    }
}
