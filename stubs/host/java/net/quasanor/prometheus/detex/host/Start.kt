// The start command's launcher (not a test): starts the stand-in servers, boots the app under
// Robolectric as a phone does, from the manifest's launcher activity, and follows the screens it
// opens, writing a PNG of each to target/screens/. The user's part is given as steps in
// -Dstart.do, separated by ';' and run in order once the app is up (ids are resource names):
//   type:<id>=<text>  click:<id>  menu:<id>  tab:<index>  row:<recycler id>=<row>/<id>
//   press:<id>  release:<id>  broadcast:<action>  wait:<seconds>  screen:<name>
//   location:<lat>,<lon>[,<accuracy m>[,<speed m/s>]]  (a GPS fix)
// Run by `mvn test -Pstart` (see README).
package net.quasanor.prometheus.detex.host

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.stubs.StubServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    private val host by lazy { AndroidHost() }
    private val dir = File(System.getProperty("start.screens", "target/screens"))
    private val shown = HashSet<Any>()

    @Test
    fun start() {
        if (System.getProperty("start.servers", "true").toBoolean()) StubServers.main(arrayOf())
        // The service the launcher activity binds to, as the system creates it for that bind.
        host.service(DeteXService::class.java)
        host.open(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        follow(3)
        for (step in System.getProperty("start.do", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("step: $step")
            act(step.substringBefore(':'), step.substringAfter(':'))
            follow(1)
        }
        follow(System.getProperty("start.seconds", "10").toLong())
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
        host.screenshot(host.top!!, file)
        println("screen: $name -> $file")
    }

    private fun act(kind: String, arg: String) {
        val top: Activity = host.top!!
        when (kind) {
            "type" -> (view(arg.substringBefore('=')) as TextView).text = arg.substringAfter('=')
            "click" -> view(arg).performClick()
            "menu" -> shadowOf(top).clickMenuItem(id(arg))
            "tab" -> (find(TabLayout::class.java) as TabLayout).getTabAt(arg.toInt())!!.select()
            "row" -> {
                val recycler = view(arg.substringBefore('=')) as RecyclerView
                val (row, child) = arg.substringAfter('=').split('/')
                recycler.findViewHolderForAdapterPosition(row.toInt())!!.itemView.findViewById<View>(id(child)).performClick()
            }
            "press" -> touch(view(arg), MotionEvent.ACTION_DOWN)
            "release" -> touch(view(arg), MotionEvent.ACTION_UP)
            "broadcast" -> host.app.sendBroadcast(Intent(arg))
            "wait" -> follow(arg.toLong())
            "screen" -> screen(arg)
            else -> println("unknown step: $kind")
        }
    }

    private fun id(name: String) = host.app.resources.getIdentifier(name, "id", host.app.packageName)

    /** The view with that id in the open dialog, else in the activity on top. */
    private fun view(name: String): View =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(id(name))
            ?: host.top!!.findViewById(id(name)) ?: error("no view $name")

    private fun find(cls: Class<*>, v: View = host.top!!.window.decorView): View? {
        if (cls.isInstance(v)) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) find(cls, v.getChildAt(i))?.let { return it }
        return null
    }

    private fun touch(v: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, v.width / 2f, v.height / 2f, 0))
    }
}
