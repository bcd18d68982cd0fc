/*
 * Drives the tracker end to end: a DeteXService created by AndroidHost with a stored tracker
 * address, the MainActivity dashboard bound to it, and a local TrackerServer that records
 * connections, positions, black boxes and messages per device id. Each test calls service() first,
 * since it creates the host and binds the tracker interface that the id and prefs properties read.
 * GPS fixes are injected through the host, and await advances the main looper a second per turn
 * until the expected server or statistic state is reached.
 */
package net.quasanor.prometheus.detexcore.tracker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detex.ui.MainActivity
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.detex.utils.CredentialManager
import net.quasanor.prometheus.detexcore.device_event.DeviceEventController
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage
import net.quasanor.prometheus.stubs.TrackerServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration

/** The tracker's jobs, through the service and the dashboard as the app joins them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TrackerJobsTest {
    /**
     * Started when the test class is instantiated, on a free port; tests that need a closed port
     * stop it and take over its port.
     */
    private val server = TrackerServer(0).apply { start() }
    private lateinit var host: AndroidHost
    private lateinit var tracker: DeteXService.TrackerInterface
    /**
     * Blocks for the tracker's current device id, the key under which the server files a
     * connection.
     */
    private val id get() = tracker.deviceId.blockingFirst()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(host.app)

    @After
    fun stop() {
        host.services.values.forEach { it.destroy() }
        server.stop()
    }

    /** The service as the system creates it, its tracker's stored address on [port]. */
    private fun service(port: Int = server.port, grant: Boolean = true) {
        host = AndroidHost(grant)
        // The address is saved before the binder is taken, so that the service reads it when it is
        // created.
        CredentialManager(host.app).saveTrackerDns("tracker.example:$port")
        tracker = host.binder().trackerController
    }

    /** MainActivity on its Menu tab, once the dashboard is bound to the service. */
    private fun dashboard(): Activity = host.open(Intent(host.app, MainActivity::class.java)).also { main ->
        main.findViewById<View>(R.id.navigation_menu).performClick()
        // The tracker switch is enabled only once the dashboard is bound, so clicks made before
        // that would be lost.
        await { main.findViewById<View>(R.id.switch_tracker)?.isEnabled == true }
    }

    /** A GPS fix; the next one comes a little later (the app throttles fixes on its own clock). */
    private fun fix(latitude: Double, longitude: Double, accuracy: Float = 5f, speed: Float = 0f) {
        host.location(latitude, longitude, accuracy, speed)
        // The 50 ms run keeps consecutive fixes apart on the app's clock.
        host.run(50)
    }

    /** Runs the app until [done], its clock a second on each turn so that timers fire. */
    private fun await(done: () -> Boolean) {
        // Waits up to 20 s of host time, idling the main looper one second per turn so that
        // second-scale timers fire, and fails if done() is still false at the end.
        host.run(20_000) { shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); done() }
        assertTrue(done())
    }

    @Test
    fun switchSendsFixesThatPassTheFiltersUntilSwitchedOff() {
        service()
        val switch = dashboard().findViewById<SwitchCompat>(R.id.switch_tracker)
        switch.performClick()
        await { server.connected(id) }
        fix(55.75, 37.61)
        // 0.0001° of latitude and longitude is about 13 m here, which is too short for a standing
        // device, so only the first and third fixes are sent.
        fix(55.7501, 37.6101) // 13 m on, standing: filtered out
        fix(-33.5, -70.25, speed = 10f)
        await { tracker.statistic.blockingFirst().sentCount == 2L }
        // Coordinates are rounded to 5 decimals and duplicates are dropped before the comparison,
        // so only the two distinct sent fixes are compared.
        assertEquals(listOf(55.75, 37.61, -33.5, -70.25), server.positions(id).distinct().flatMap { listOf(it.lat, it.lon) }.map { Math.round(it * 1e5) / 1e5 })
        switch.performClick()
        await { !server.connected(id) }
        fix(55.76, 37.62)
        assertEquals(2, server.positions(id).distinct().size)
    }

    @Test
    fun withoutPermissionTheSwitchStaysOffAndAsksForIt() {
        service(grant = false)
        val main = dashboard()
        val switch = main.findViewById<SwitchCompat>(R.id.switch_tracker)
        switch.performClick()
        // The click only triggers the permission request, and the switch stays unchecked until the
        // permission is granted and it is clicked again.
        host.run(200)
        assertFalse(switch.isChecked)
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(main).lastRequestedPermission.requestedPermissions)
        host.allowPermissions(main)
        switch.performClick()
        await { server.connected(id) }
        assertTrue(switch.isChecked)
    }

    @Test
    fun fixesTakenOfflineGoLaterAsBlackBoxesOfAtMostTwenty() {
        val port = server.port
        // The port is kept and the server stopped, so that every fix is stored offline until a
        // server returns on that port.
        server.stop()
        service(port)
        tracker.switchOn()
        for (i in 0 until 25) fix(50.0 + i * 0.001, 30.0)
        await { tracker.statistic.blockingFirst().bboxCount == 25L }
        val back = TrackerServer(port).apply { start() }
        try {
            await { back.positions(id).size >= 25 }
            // The 25 stored fixes are sent as black boxes of at most 20, a 20 followed by a 5, and
            // the statistics then show all sent and none left.
            assertEquals(listOf(20, 5), back.blackBoxes(id).take(2))
            await { tracker.statistic.blockingFirst().run { sentCount == 25L && bboxCount == 0L } }
        } finally {
            back.stop()
        }
    }

    @Test
    fun intervalSpinnerStoresTheIntervalAndRestartsUpdatesAtIt() {
        service()
        val main = dashboard()
        main.findViewById<View>(R.id.switch_tracker).performClick()
        val spinner = main.findViewById<Spinner>(R.id.interval_spinner)
        val gps = shadowOf(host.app.getSystemService(LocationManager::class.java))
        // Spinner item 2 stores 10 seconds and requests GPS every 10 000 ms, while item 0 stores 0
        // and requests every 3 000 ms; a single request each time shows that the old one was
        // replaced.
        for ((item, seconds, millis) in listOf(Triple(2, 10L, 10_000L), Triple(0, 0L, 3_000L))) {
            spinner.setSelection(item)
            host.run(300)
            assertEquals(seconds, prefs.getLong(TrackerController.GPS_UPDATE_INTERVAL_KEY, -1))
            assertEquals(millis, gps.getLocationRequests(LocationManager.GPS_PROVIDER).single().intervalMillis)
        }
    }

    @Test
    fun deviceIdDialogKeepsOutAnEmptyIdAndANewOneReachesTrackerAndEvents() {
        service()
        val main = dashboard()
        val line = main.findViewById<TextView>(R.id.text_device_id)
        // A device id is generated all in digits and stored under DEVICE_ID_KEY, and the dashboard
        // line shows that same value.
        assertTrue(line.text.matches(Regex("\\d+")))
        assertEquals(line.text, prefs.getString(DeviceEventController.DEVICE_ID_KEY, null))
        main.findViewById<View>(R.id.switch_tracker).performClick()
        await { server.connected(line.text.toString()) }
        line.performClick()
        host.run(200)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        for (typed in listOf(" ", "unit-7")) {
            dialog.findViewById<EditText>(R.id.uniqueId)!!.setText(typed)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            host.run(200)
            // A blank id keeps the dialog open, while "unit-7" is accepted and closes it, then
            // becomes the shown, stored and connected id.
            assertEquals(typed.isBlank(), dialog.isShowing)
        }
        assertEquals("unit-7", line.text)
        assertEquals("unit-7", prefs.getString(DeviceEventController.DEVICE_ID_KEY, null))
        await { server.connected("unit-7") }
    }

    @Test
    fun binderMovesTheHostAndSendsAndReceivesMessages() {
        // A port that was bound and then released, so that the first connection attempt finds no
        // listener until setHost moves the tracker to the server.
        service(ServerSocket(0).use { it.localPort })
        tracker.switchOn()
        tracker.setHost("tracker.example", server.port)
        await { server.connected(id) }
        // The message time is in seconds, set 10 s before now, and is used to find the delivered
        // message among the tracker's messages.
        val time = System.currentTimeMillis() / 1000 - 10
        tracker.sendMessage(TextMessage().also { it.time = time; it.text = "on my way" })
        await { tracker.messages.blockingFirst().any { it.time == time && it.isDelivered } }
        assertEquals("on my way", server.messages(id).single().text)
        // Returns the time the server gave the message, which is how it is matched on the
        // tracker's side.
        val sent = server.sendMessage(id, "come back")
        await { tracker.messages.blockingFirst().any { it.time == sent && it.text == "come back" } }
    }

    @Test
    fun sosFlagsTheNextGoodFixAndTheServersAnswerRaisesSos() {
        service()
        tracker.switchOn()
        await { server.connected(id) }
        val sos = tracker.SOS.test()
        tracker.sendSOS()
        // 150 m accuracy is rejected during the SOS's first 2 s, while 80 m is accepted, so only
        // the second fix is sent and flagged SOS.
        fix(48.85, 2.35, accuracy = 150f) // too coarse even for an SOS, within its first 2 s
        fix(48.86, 2.36, accuracy = 80f)
        await { sos.valueCount() == 1 }
        val position = server.positions(id).distinct().single()
        assertTrue(position.isSos)
        assertEquals(48.86, position.lat, 1e-5)
        // The SOS stream emits the time of the flagged position that the server answered.
        assertEquals(position.time, sos.values()[0])
    }
}
