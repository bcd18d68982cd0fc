// Host side of the app under Robolectric (the Android host here): it plays the parts of a phone
// that Robolectric leaves out, so the app runs as on a device. It installs the keystore stand-in,
// grants the permissions a user grants, gives the sounds their media info, sets up WorkManager's
// start-up provider, and acts as the system's service and activity managers: it creates the
// services that are bound or started, delivers their start commands and follows the activities
// the app opens. Used by the start launcher and the tests.
package net.quasanor.prometheus.detex.host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.startup.InitializationProvider
import net.quasanor.prometheus.detexcore.DeteXService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileOutputStream
import java.security.Security
import java.time.Duration

class AndroidHost(val grantPermissions: Boolean = true) {

    val app: Application = RuntimeEnvironment.getApplication()
    val services = LinkedHashMap<String, ServiceController<out Service>>()
    val activities = ArrayList<ActivityController<out Activity>>()

    init {
        ShadowLog.stream = System.out
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        if (grantPermissions) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO)
            ShadowSettings.setCanDrawOverlays(true)
        }
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(200, 0) }
        // The microphone: a 440 Hz tone at 16 kHz, each read taking as long as its samples last.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 16L)
                for (i in 0 until size) data[offset + i] = (8000 * Math.sin(2 * Math.PI * 440 * n++ / 16000)).toInt().toShort()
                return size
            }
        })
        // The app runs in its default process, as WorkManager's schedulers check before running work.
        app.applicationInfo.processName = app.packageName
        // Its network is up and validated (Robolectric's lacks VALIDATED, which WorkManager's network constraint needs).
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.let {
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, it)
        }
        // Each test has a new application: the start-up library and WorkManager start again for it.
        for ((cls, field) in listOf(androidx.startup.AppInitializer::class.java to "sInstance",
                androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance", androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance"))
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
    }

    /** Creates the service once, as the system does on the first bind or start, and binds its binder. */
    fun <T : Service> service(cls: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        val controller = services.getOrPut(cls.name) {
            val created = Robolectric.buildService(cls).create()
            val intent = Intent(app, cls)
            created.get().onBind(intent)?.let {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, cls), it)
            }
            created
        } as ServiceController<T>
        return controller.get()
    }

    /** The launcher icon's intent, from the manifest. */
    val launcher: Intent
        get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** The binder DeteXService gives those bound to it (the service is created if need be). */
    fun binder() = service(DeteXService::class.java).onBind(Intent(app, DeteXService::class.java)) as DeteXService.DetexBinder

    /** Opens the activity of the intent, as the system does for startActivity. */
    fun open(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        activities.add(controller)
        return controller.get()
    }

    /** The activity on top that is still open. */
    val top: Activity?
        get() = activities.lastOrNull { !it.get().isFinishing }?.get()

    /**
     * Runs the main looper for the given time, delivering service starts and stops, opening the
     * activities started and closing the finished ones.
     */
    fun run(millis: Long, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            deliverServices()
            // The system's own screens (no component of the app: the permission request) are not opened.
            shadowOf(app).nextStartedActivity?.takeIf { it.component != null }?.let { open(it) }
            activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
            if (until()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun deliverServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component?.className ?: continue
            // Robolectric records a bind among the starts; a bind is no start command.
            if (intent.action == null && intent.extras == null) continue
            @Suppress("UNCHECKED_CAST")
            service(Class.forName(name) as Class<out Service>)
            services[name]!!.withIntent(intent).startCommand(0, services.size)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component?.className)?.destroy()
        }
    }

    /**
     * A GPS fix, as the device's location manager gives it to the app's requests: the next fix
     * comes one requested interval after the last, so the clock moves on by that interval first.
     */
    fun location(latitude: Double, longitude: Double, accuracy: Float = 5f, speed: Float = 0f, bearing: Float = 0f) {
        val manager = shadowOf(app.getSystemService(LocationManager::class.java))
        val interval = manager.getLocationRequests(LocationManager.GPS_PROVIDER).maxOfOrNull { it.intervalMillis } ?: 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(interval))
        lastFixTime = maxOf(System.currentTimeMillis(), lastFixTime + interval)
        manager.simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = accuracy; it.speed = speed; it.bearing = bearing
            it.time = lastFixTime; it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    private var lastFixTime = 0L

    /** Home key: the open activities stop and the app hears that its UI is hidden. */
    fun background() {
        activities.filter { !it.get().isFinishing }.forEach { it.pause().stop() }
        app.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
    }

    /** Back from the recent apps: the activity on top comes up again. */
    fun foreground() {
        activities.lastOrNull { !it.get().isFinishing }?.restart()?.resume()
    }

    /** The system kills the service's process to free memory: no onDestroy; its alarms stay. */
    fun kill(cls: Class<out Service>) {
        services.remove(cls.name)
    }

    /** The next alarm the app set goes off: its PendingIntent is sent. */
    fun fireAlarm() {
        shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).peekNextScheduledAlarm()!!.operation!!.send()
    }

    /** The user taps "Allow" in the system's permission dialog that the activity opened. */
    fun allowPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File, dialog: android.app.Dialog? = null) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        // An open dialog's window, centred over the activity.
        dialog?.window?.decorView?.let { canvas.translate((view.width - it.width) / 2f, (view.height - it.height) / 2f); it.draw(canvas) }
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
