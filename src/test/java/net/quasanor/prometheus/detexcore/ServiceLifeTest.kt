/*
 * Tests the core service's lifecycle through the test host against a local voice server. openApp
 * binds the service and opens the launcher. voice() reaches the call controller through the binder
 * returned by onBind, and signedIn blocks for the first connect status. The tests check the
 * foreground notification and wake lock as the app moves to the background and back, restoring a
 * killed service through the alarm, and the daily log file.
 */
package net.quasanor.prometheus.detexcore

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detex.ui.LoginActivity
import net.quasanor.prometheus.detex.ui.SplashScreen
import net.quasanor.prometheus.stubs.StubServers
import net.quasanor.prometheus.stubs.VoiceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ServiceLifeTest {

    private val host = AndroidHost()
    private val server = VoiceServer(0, 0, StubServers.usersPath()).apply { start() }

    @After
    fun stopServer() = server.stop()

    private fun openApp(): DeteXService {
        val service = host.service(DeteXService::class.java)
        host.open(host.launcher)
        host.run(10_000) { host.top is LoginActivity }
        return service
    }

    private fun voice(service: DeteXService) = (service.onBind(Intent()) as DeteXService.DetexBinder).voiceCallController

    private fun signedIn(service: DeteXService?) =
        service?.let { voice(it).connectStatus.blockingFirst() } == DeteXService.ConnectStatus.LOGIN_COMPETE

    private fun signIn(service: DeteXService) {
        voice(service).login("anna", "anna123", "server.example:${server.port}")
        host.run(10_000) { signedIn(service) }
    }

    private val notification: Notification?
        get() = shadowOf(host.app.getSystemService(NotificationManager::class.java)).getNotification(DeteXService.NOTIFY_ID)

    @Test
    fun serviceKeepsNotificationWhileSomethingCanRunAndLetsGoWhenNothingCan() {
        val service = openApp()
        assertEquals("Dispatcher", notification!!.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(SplashScreen::class.java.name, shadowOf(notification!!.contentIntent).savedIntent.component!!.className)
        // While the app is in front, the notification title is Dispatcher, its tap opens the
        // splash screen, and a wake lock is held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        host.background()
        host.run(1000)
        // In the background with no one signed in, the service leaves the foreground, drops its
        // notification, releases the wake lock and stops itself.
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(notification)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(shadowOf(service).isStoppedBySelf)

        host.foreground()
        host.run(1000)
        signIn(service)
        host.background()
        host.run(1000)
        // Once signed in, going to the background keeps the notification and the wake lock.
        assertFalse(shadowOf(service).isForegroundStopped)
        assertNotNull(notification)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun killedServiceComesBackThroughRestoreAlarmAndSignsInAgain() {
        val killed = openApp()
        signIn(killed)
        host.kill(DeteXService::class.java)

        host.fireAlarm()
        // Polls the host's map, because the alarm creates a new service instance that has to sign
        // in by itself.
        host.run(10_000) { signedIn(host.services[DeteXService::class.java.name]?.get() as DeteXService?) }
        val restored = host.service(DeteXService::class.java)
        assertNotSame(killed, restored)
        assertTrue(signedIn(restored))
        // The server lists anna once, so the restored service made the only session.
        assertEquals(listOf("anna"), server.signedIn())
        assertNotNull(notification)
    }

    @Test
    fun logLinesReachTheFileOfTheDay() {
        openApp()
        // The log file is named by the current date in the yyyy-MM-dd pattern, and the same line
        // also goes to Logcat.
        val file = File(host.app.filesDir, SimpleDateFormat("yyyy-MM-dd").format(Date()) + ".log")
        assertTrue(file.readText().contains("DeteXService - FLAG_APP_FOREGOUND"))
        assertTrue(ShadowLog.getLogsForTag("DeteXService").any { it.msg.contains("FLAG_APP_FOREGOUND") })
    }
}
