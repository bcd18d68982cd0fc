// The start command's launcher (not a test): boots the app under Robolectric as a phone does,
// from the manifest's launcher activity, follows the screens it opens for a while and writes a
// PNG of each to target/screens/. Run by `mvn -Pstart` (see README).
package net.quasanor.prometheus.detex.host

import net.quasanor.prometheus.detexcore.DeteXService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {

    @Test
    fun start() {
        val host = AndroidHost()
        val seconds = System.getProperty("start.seconds", "10").toLong()
        val dir = File(System.getProperty("start.screens", "target/screens"))
        // The service the launcher activity binds to, as the system creates it for that bind.
        host.service(DeteXService::class.java)
        host.open(host.app.packageManager.getLaunchIntentForPackage(host.app.packageName)!!)
        val shown = HashSet<Any>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            host.run(500)
            val top = host.top ?: continue
            if (shown.add(top)) {
                host.run(1000)
                val file = File(dir, "${shown.size}-${top.javaClass.simpleName}.png")
                host.screenshot(top, file)
                println("screen: ${top.javaClass.simpleName} -> $file")
            }
        }
    }
}
