// The start command's launcher (not a test): starts the stand-in servers, boots the app under
// Robolectric as a phone does, from the manifest's launcher activity, and follows the screens it
// opens, writing a PNG of each to target/screens/ (and, at the end, the app's log files to
// target/logs/). The user's part is given as steps in
// -Dstart.do, separated by ';' and run in order once the app is up (ids are resource names):
//   type:<id>=<text>  click:<id>  menu:<id>  tab:<index>  row:<recycler id>=<row>/<id>
//   press:<id>  release:<id>  broadcast:<action>  wait:<seconds>  screen:<name>
//   location:<lat>,<lon>[,<accuracy m>[,<speed m/s>]] (a GPS fix)  select:<spinner id>=<position>
//   allow:  ("Allow" in the permission dialog; -Dstart.deny=<permission>,... starts with those not granted)
//   peer:press=<login or group name>  peer:release  (the second device signed in by -Dstart.peer=login/password)
//   peer:join=<login>/<password>  peer:leave  (a second device signs in / its socket closes at that step)
//   rename:<login>=<name>  (the voice server renames a user)
//   launch:  (the app's screens are closed and the user taps the launcher icon)
//   home:  front:  (app to the background / foreground)  kill:  (the system kills DeteXService)  alarm:  (the next alarm goes off)
// Ids are the app's, else android's (button1: a dialog's positive button).
// Run by `mvn test -Pstart` (see README).
package net.quasanor.prometheus.detex.host

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.stubs.StubServers
import net.quasanor.prometheus.stubs.VoicePeer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private val host by lazy { AndroidHost() }
    private val dir = File(System.getProperty("start.screens", "target/screens"))
    private val shown = HashSet<Any>()
    private var peer: VoicePeer? = null
    private val voicePort = System.getProperty("stubs.voice.port", "10050").toInt()

    @Test
    fun start() {
        if (System.getProperty("start.servers", "true").toBoolean()) StubServers.main(arrayOf())
        System.getProperty("start.peer")?.split('/')?.let { peer = VoicePeer("localhost", voicePort, it[0], it[1]) }
        System.getProperty("start.deny")?.let { shadowOf(host.app).denyPermissions(*it.split(',').toTypedArray()) }
        // The service the launcher activity binds to, as the system creates it for that bind.
        host.service(DeteXService::class.java)
        host.open(host.launcher)
        follow(3)
        for (step in System.getProperty("start.do", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("step: $step")
            act(step.substringBefore(':'), step.substringAfter(':'))
            follow(1)
        }
        follow(System.getProperty("start.seconds", "10").toLong())
        // The app's daily log files are in its files dir, which Robolectric deletes at exit: copied beside the screens.
        host.app.filesDir.listFiles { f -> f.name.endsWith(".log") }!!.forEach {
            println("log: " + it.copyTo(File(dir.absoluteFile.parentFile, "logs/${it.name}"), true))
        }
    }

    /** Runs the app for the given time, taking a picture of each new screen. */
    private fun follow(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            host.run(500)
            val top = host.top ?: continue
            if (shown.add(top)) {
                host.run(1000)
                screen(top.javaClass.simpleName)
            }
        }
    }

    private fun screen(name: String) {
        val file = File(dir, "${shown.size}-$name.png")
        host.screenshot(host.top!!, file, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        println("screen: $name -> $file")
        // The status bar: notifications shown at that moment.
        shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java)).allNotifications
            .forEach { println("notification: ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun act(kind: String, arg: String) {
        val top: Activity = host.top!!
        when (kind) {
            "type" -> (view(arg.substringBefore('=')) as TextView).text = arg.substringAfter('=')
            "click" -> view(arg).performClick()
            "menu" -> shadowOf(top).clickMenuItem(id(arg))
            "tab" -> {
                // The pages' slide ends at once (it moves only while frames are drawn here).
                (find(androidx.viewpager.widget.ViewPager::class.java) as? androidx.viewpager.widget.ViewPager)?.setCurrentItem(arg.toInt(), false)
                (find(TabLayout::class.java) as TabLayout).getTabAt(arg.toInt())!!.select()
            }
            "row" -> {
                val recycler = view(arg.substringBefore('=')) as RecyclerView
                val (row, child) = arg.substringAfter('=').split('/')
                recycler.findViewHolderForAdapterPosition(row.toInt())!!.itemView.findViewById<View>(id(child)).performClick()
            }
            "press" -> touch(view(arg), MotionEvent.ACTION_DOWN)
            "release" -> touch(view(arg), MotionEvent.ACTION_UP)
            "broadcast" -> host.app.sendBroadcast(Intent(arg))
            "select" -> (view(arg.substringBefore('=')) as AdapterView<*>).setSelection(arg.substringAfter('=').toInt())
            "location" -> arg.split(',').map { it.toDouble() }.let { host.location(it[0], it[1], it.getOrElse(2) { 5.0 }.toFloat(), it.getOrElse(3) { 0.0 }.toFloat()) }
            "peer" -> when {
                arg == "release" -> peer!!.release()
                arg == "leave" -> peer!!.close()
                arg.startsWith("join=") -> arg.substringAfter('=').split('/').let { peer = VoicePeer("localhost", voicePort, it[0], it[1]) }
                else -> peer!!.press(arg.substringAfter('='))
            }
            "rename" -> StubServers.voice.renameUser(arg.substringBefore('='), arg.substringAfter('='))
            "launch" -> { host.activities.forEach { it.get().finish() }; host.open(host.launcher) }
            "allow" -> println("allow: ${shadowOf(top).lastRequestedPermission?.requestedPermissions?.toList()}").also { host.allowPermissions(top) }
            "wait" -> follow(arg.toLong())
            "screen" -> screen(arg)
            "home" -> host.background()
            "front" -> host.foreground()
            "kill" -> host.kill(DeteXService::class.java)
            "alarm" -> host.fireAlarm()
            else -> println("unknown step: $kind")
        }
    }

    private fun id(name: String) = host.app.resources.getIdentifier(name, "id", host.app.packageName)
        .takeIf { it != 0 } ?: host.app.resources.getIdentifier(name, "id", "android")

    /** The view with that id in the open dialog, else the one on screen in the activity on top (pager pages share ids). */
    private fun view(name: String): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id(name))
            ?: find(View::class.java) { it.id == id(name) && it.getGlobalVisibleRect(android.graphics.Rect()) }
            ?: host.top!!.findViewById(id(name)) ?: error("no view $name")

    private fun find(cls: Class<*>, v: View = host.top!!.window.decorView, ok: (View) -> Boolean = { true }): View? {
        if (cls.isInstance(v) && ok(v)) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(cls, v.getChildAt(i), ok)?.let { return it }
        return null
    }

    private fun touch(v: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.width / 2f, v.height / 2f, 0))
    }
}
