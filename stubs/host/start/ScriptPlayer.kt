/*
 * Stands in for the device and JavaScript (the start): under Robolectric it builds MainActivity from
 * the manifest (so MainApplication runs), takes the native modules from the app's ReactNativeHost
 * packages as React Native does, and plays a script of calls against them, one a line. Every promise
 * result or rejection, every device event and every posted notification is printed as JSON. Services
 * and activities the app starts are run as Android would, and the main looper is pumped.
 *
 * Script lines:
 *   Module.method(arg, ...)   a JavaScript call; arguments are JSON values, BACKEND is the backend's URL
 *   gps LAT LON [ACCURACY]    a GPS fix
 *   wait SECONDS              lets trip time pass (the clock of the main looper)
 *                             only that clock: the SDK's (java.util.Date) and its timer run in real time, so the supervisor's time-based rules (stay, travel time, reminder) need real time
 *   permission grant|deny     answers the permission dialog the app has opened
 *   grant|revoke NAME ...     sets app permissions (ACCESS_FINE_LOCATION, POST_NOTIFICATIONS, ...)
 *   location on|off           the device's location switch
 *   app front|background      whether the app's process is in front of the user (front at start)
 *   log on|off                the SDK's console logging (ControllerFactory.setConsoleLoggingEnabled)
 *   press TITLE               presses the button with that title on the newest notification having it
 *   # ...                     a comment
 */
package start

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import androidx.test.platform.app.InstrumentationRegistry
import backend.Backend
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.galmenix.MainActivity
import net.belteria.cibo.ControllerFactory
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowSystemClock

class ScriptPlayer(private val out: (String) -> Unit) {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var activity: MainActivity
        private set
    val modules = linkedMapOf<String, NativeModule>()
    private var backendUrl: String? = null
    private var unsettled = 0
    private var permissionDialog: Pair<Activity, ShadowActivity.PermissionsRequest>? = null
    private val ownServices = mutableMapOf<ComponentName, Service>()
    private val deferredStarts = mutableListOf<Intent>()
    private var startId = 0
    private val seenNotifications = mutableSetOf<android.app.Notification>()
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val locationManager get() = app.getSystemService(LocationManager::class.java)

    /** Starts the app as the launcher does and loads its native modules. */
    fun start() {
        // Services the app binds are created and bound for real.
        System.setProperty("robolectric.bindRealServices", "true")
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (activity.application as ReactApplication).reactNativeHost
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        val reactContext = ReactApplicationContext(activity)
        reactContext.setJavaScriptReceiver { _, method, args ->
            if (method == "emit") out(json(mapOf("event" to args[0], "data" to plain(args.getOrNull(1)))))
        }
        @Suppress("UNCHECKED_CAST")
        (getPackages.invoke(host) as List<ReactPackage>).forEach { reactPackage ->
            reactPackage.createNativeModules(reactContext).forEach { modules[it.name] = it }
        }
        pump()
    }

    fun stop() {
        if (backendUrl != null) Backend.stop()
        backendUrl = null
    }

    fun play(script: String) = script.lines().forEach { playLine(it) }

    private fun playLine(raw: String) {
        val line = raw.trim()
        if (line.isEmpty() || line.startsWith("#")) return
        out("> $line")
        val words = line.split(Regex("\\s+"))
        try {
            when (words[0]) {
                "gps" -> gps(words[1].toDouble(), words[2].toDouble(), words.getOrNull(3)?.toFloat() ?: 5f)
                "wait" -> wait(Duration.ofMillis((words[1].toDouble() * 1000).toLong()))
                "permission" -> answerPermission(words[1] == "grant")
                "grant" -> shadowOf(app).grantPermissions(*words.drop(1).map(::permission).toTypedArray())
                "revoke" -> shadowOf(app).denyPermissions(*words.drop(1).map(::permission).toTypedArray())
                "location" -> shadowOf(locationManager).setLocationEnabled(words[1] == "on")
                "log" -> ControllerFactory.setConsoleLoggingEnabled(words[1] == "on")
                "app" -> inFront(words[1] == "front")
                "press" -> press(line.removePrefix("press").trim())
                else -> call(line)
            }
        } catch (e: Exception) {
            out(json(mapOf("line" to line, "error" to e.toString())))
        }
        pump()
    }

    private fun permission(name: String) = if ('.' in name) name else "android.permission.$name"

    private fun gps(lat: Double, lon: Double, accuracy: Float) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(location)
    }

    /** Lets time pass on the main looper, running each task when its time comes. */
    private fun wait(duration: Duration) {
        var left = duration.toMillis()
        while (left > 0) {
            val next = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
            val step = if (next in 1..left) next else left
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            left -= step
            pump(settleMillis = 40)
        }
    }

    private fun answerPermission(granted: Boolean) {
        val (dialog, request) = permissionDialog ?: error("no permission dialog is open")
        permissionDialog = null
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        dialog.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
    }

    private fun inFront(front: Boolean) {
        val process = ActivityManager.RunningAppProcessInfo().apply {
            pid = Process.myPid()
            processName = app.packageName
            importance = if (front) IMPORTANCE_FOREGROUND else IMPORTANCE_CACHED
        }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
    }

    private fun press(title: String) {
        val manager = app.getSystemService(NotificationManager::class.java)
        val action = shadowOf(manager).allNotifications.reversed()
            .flatMap { it.actions?.toList() ?: emptyList() }
            .firstOrNull { it.title.toString() == title } ?: error("no notification button '$title'")
        val pendingIntent = shadowOf(action.actionIntent)
        val intent = pendingIntent.savedIntent
        if (pendingIntent.isBroadcast) {
            val receiver = Class.forName(intent.component!!.className).getDeclaredConstructor().newInstance()
            (receiver as BroadcastReceiver).onReceive(app, intent)
        } else {
            app.startActivity(intent)
        }
    }

    /** A JavaScript call: Module.method(args), with a promise as the last parameter where the method takes one. */
    private fun call(line: String) {
        val match = Regex("""^(\w+)\.(\w+)\((.*)\)$""").matchEntire(line) ?: error("not a call: $line")
        val (moduleName, methodName, argText) = match.destructured
        val module = modules[moduleName] ?: error("no native module $moduleName")
        val args = Json.parseToJsonElement("[" + argText.replace(Regex("\\bBACKEND\\b")) { "\"${backend()}\"" } + "]").jsonArray
        val method = module.javaClass.methods.firstOrNull {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) &&
                it.parameterCount - (if (it.parameterTypes.lastOrNull() == Promise::class.java) 1 else 0) == args.size
        } ?: error("$moduleName has no method $methodName taking ${args.size} arguments")
        val values = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) JsPromise("$moduleName.$methodName") else convert(args[i], type)
        }
        try {
            method.invoke(module, *values.toTypedArray())
        } catch (e: InvocationTargetException) {
            out(json(mapOf("call" to "$moduleName.$methodName", "error" to e.targetException.toString())))
        }
    }

    private fun convert(value: JsonElement, type: Class<*>): Any? = when {
        value is JsonNull -> null
        type == String::class.java -> (value as JsonPrimitive).content
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as JsonPrimitive).double
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as JsonPrimitive).double.toInt()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> (value as JsonPrimitive).boolean
        else -> error("cannot pass $value as ${type.simpleName}")
    }

    private fun backend(): String = backendUrl ?: Backend.start(0).also { backendUrl = it }

    private inner class JsPromise(private val call: String) : Promise {
        private var settled = false

        init {
            unsettled++
        }

        override fun resolve(value: Any?) = settle("resolve", plain(value))

        override fun reject(throwable: Throwable) = settle("reject", throwable.message)

        private fun settle(how: String, value: Any?) {
            if (settled) {
                out(json(mapOf("call" to call, "error" to "promise settled twice")))
                return
            }
            settled = true
            unsettled--
            out(json(mapOf("call" to call, how to value)))
        }
    }

    /**
     * Runs the main looper's due tasks and answers what the app asked of the device, until nothing
     * has happened for settleMillis (longer while a promise is unsettled) of real time.
     */
    fun pump(settleMillis: Int = 800) {
        var quiet = 0
        var total = 0
        while (total < 30_000) {
            if (runDueTasks()) {
                quiet = 0
                continue
            }
            // A nearby-stop search scans for beacons about 5 s and waits up to 10 s for a fix.
            val enough = if (unsettled > 0 && permissionDialog == null) 12_000 else settleMillis
            if (quiet >= enough) return
            Thread.sleep(10)
            quiet += 10
            total += 10
        }
    }

    private fun runDueTasks(): Boolean {
        var worked = false
        while (true) {
            worked = handleDevice() or worked
            if (looper.isIdle) return worked
            looper.runOneTask()
            worked = true
        }
    }

    /** What Android does between two tasks: starts services and activities, shows notifications. */
    private fun handleDevice(): Boolean {
        var worked = false
        val starts = deferredStarts.toMutableList()
        deferredStarts.clear()
        generateSequence { shadowOf(app).nextStartedService }.forEach { starts += it }
        starts.forEach { intent ->
            val service = serviceFor(intent)
            if (service == null) {
                deferredStarts += intent
            } else {
                service.onStartCommand(intent, 0, ++startId)
                worked = true
            }
        }
        ownServices.entries.removeIf { (_, service) ->
            shadowOf(service).isStoppedBySelf.also { if (it) service.onDestroy() }
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent ->
            worked = true
            val component = intent.component
            if (component == null) {
                // Another app's screen (system settings and the like): only shown. The permission
                // dialog is shown when the activity asking for it is built.
                if (intent.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
                    out(json(mapOf("device" to "screen", "action" to intent.action)))
                }
                return@forEach
            }
            val activityClass = Class.forName(component.className)
            if (activityClass == MainActivity::class.java) {
                out(json(mapOf("device" to "app opened")))
                return@forEach
            }
            @Suppress("UNCHECKED_CAST")
            val started = Robolectric.buildActivity(activityClass as Class<Activity>, intent).setup().get()
            shadowOf(started).lastRequestedPermission?.let { request ->
                permissionDialog = started to request
                out(json(mapOf("device" to "permission dialog", "permissions" to request.requestedPermissions.toList())))
            }
        }
        val manager = app.getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.filter { seenNotifications.add(it) }.forEach { notification ->
            out(json(mapOf(
                "device" to "notification",
                "title" to notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString(),
                "text" to notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString(),
                "actions" to (notification.actions?.map { it.title.toString() } ?: emptyList())
            )))
        }
        return worked
    }

    /**
     * The running instance for a start intent: the one a bind created (null while that bind is still
     * queued, so that the start waits for it), else one made for the start as Android does.
     */
    private fun serviceFor(intent: Intent): Service? {
        val component = intent.component!!
        val instrumentation = Shadow.extract<ShadowInstrumentation>(InstrumentationRegistry.getInstrumentation())
        val bound = ShadowInstrumentation::class.java.getDeclaredField("realBoundServices")
            .apply { isAccessible = true }.get(instrumentation)
        val records = bound.javaClass.getDeclaredField("records").apply { isAccessible = true }.get(bound) as Map<*, *>
        val record = records[component]
        if (record != null) {
            return record.javaClass.getDeclaredField("service").apply { isAccessible = true }.get(record) as Service?
        }
        return ownServices.getOrPut(component) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(component.className) as Class<Service>, intent).create().get()
        }
    }

    companion object {
        fun plain(value: Any?): Any? = when (value) {
            is ReadableMap -> value.toHashMap()
            is ReadableArray -> value.toArrayList()
            else -> value
        }

        fun json(value: Any?): String = when (value) {
            null -> "null"
            is String -> Json.encodeToString(JsonPrimitive(value))
            is Boolean -> value.toString()
            is Double -> if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong().toString() else value.toString()
            is Number -> value.toString()
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
            is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
            is Array<*> -> json(value.toList())
            else -> json(value.toString())
        }
    }
}
