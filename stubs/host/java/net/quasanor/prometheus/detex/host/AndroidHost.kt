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
import android.os.Looper
import androidx.startup.InitializationProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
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
            shadowOf(app).nextStartedActivity?.let { open(it) }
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

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
