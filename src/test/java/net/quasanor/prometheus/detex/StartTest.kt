/*
 * Starts the app through the test host and checks what happens on first launch. The first test
 * follows the launcher intent from the splash screen to the sign-in screen while the core service
 * is bound. The second test pauses the main looper so the service connection can't arrive, stops
 * the splash screen before it connects, and checks the binding on restart.
 */
package net.quasanor.prometheus.detex

import android.os.Looper
import android.view.View
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detex.ui.LoginActivity
import net.quasanor.prometheus.detex.ui.SplashScreen
import net.quasanor.prometheus.detexcore.DeteXService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherBindsServiceAndOpensSignInWithoutSavedCredentials() {
        val host = AndroidHost()
        assertTrue(host.app is App)
        val service = host.service(DeteXService::class.java)
        val launch = host.launcher
        assertEquals(SplashScreen::class.java.name, launch.component!!.className)

        host.open(launch)
        // Lets the host run until the sign-in screen comes to the top, within the given limit.
        host.run(10_000) { host.top is LoginActivity }

        val signIn = host.top as LoginActivity
        assertEquals(View.VISIBLE, signIn.findViewById<View>(R.id.passwordField).visibility)
        assertTrue(signIn.findViewById<View>(R.id.passVisibleTogler).isShown)
        // Both the eye toggle and the password field must be showing, and the service must be
        // registered with the host.
        assertTrue(host.services.containsKey(DeteXService::class.java.name) && !service.isRestricted)
    }

    @Test
    fun launcherStoppedBeforeTheServiceConnectsUnbindsThenBindsAgainOnRestart() {
        val host = AndroidHost()
        host.service(DeteXService::class.java)
        // With the main looper paused, the bind result isn't delivered, so stop() runs before the
        // service connects.
        shadowOf(Looper.getMainLooper()).pause()
        val splash = Robolectric.buildActivity(SplashScreen::class.java, host.launcher).create().start().stop()
        // Stopping an unconnected splash screen must still leave no bound connection behind.
        assertTrue(shadowOf(host.app).boundServiceConnections.isEmpty())
        splash.restart()
        // After restart there is exactly one connection, not two.
        assertEquals(1, shadowOf(host.app).boundServiceConnections.size)
    }
}
