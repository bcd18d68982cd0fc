/*
 * Covers device events from hardware-button broadcasts or service intents, through queueing as
 * WorkManager work, to local events servers. Each test points deviceEventController at a server's
 * address with setDeviceId, triggers a key, and runs the host clock until a toast appears. It then
 * checks the toasts, the feedback tones and what each server received. Servers started by a test
 * are listed so that tearDown can stop them after it cancels all pending work.
 */
package net.quasanor.prometheus.detexcore.device_event

import android.content.Intent
import androidx.work.WorkManager
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.broadcasts.HardwareButtonReceiver2
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.stubs.EventsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.CopyOnWriteArrayList

/** Device events as the app joins them: button broadcasts, DeteXService, WorkManager, the events server. */
@RunWith(RobolectricTestRunner::class)
class DeviceEventsTest {

    private val host = AndroidHost()
    private val servers = ArrayList<EventsServer>()

    /**
     * Port 0 picks a free port; passing an old server's port brings a server back at the address
     * the app already holds.
     */
    private fun server(port: Int = 0) = EventsServer(port).also { it.start(); servers.add(it) }
    private fun address(server: EventsServer) = "https://server.example:${server.port}/sdk/"
    private fun shown(text: String) = ShadowToast.showedToast(text)
    /**
     * Each received event is reduced to "token/unit/event"; the expected "4711/4711/…" shows the
     * device id being sent as both access token and unit id.
     */
    private fun sent(server: EventsServer) = server.events().map { it.accessToken + "/" + it.unitId + "/" + it.event }

    @After
    fun tearDown() {
        WorkManager.getInstance(host.app).cancelAllWork()
        servers.forEach { it.stop() }
    }

    @Test
    fun longPressIsQueuedSentAndShownSent() {
        val server = server()
        host.binder().deviceEventController.setDeviceId("4711", address(server))
        host.app.sendBroadcast(Intent("android.intent.action.SOS.longpress"))
        // Runs the app for up to 20 s of host time until the sent toast appears; the scheduled
        // toast must already have been shown by then.
        host.run(20_000) { shown("Event SOS sent") }
        assertTrue(shown("Event 'SOS' scheduled"))
        assertEquals(listOf("4711/4711/SOS"), sent(server))
    }

    @Test
    fun keyHeldFor1500msIsSentAndShorterPressIsCancelled() {
        // The tone resources are keyed by the data source URI that MediaPlayer is given, so that
        // the provider below can name each tone as it is prepared.
        val tones = mapOf(R.raw.long_press_start to "start", R.raw.long_press_canceled to "cancel", R.raw.long_press_handled to "handled")
            .mapKeys { DataSource.toDataSource("android.resource://${host.app.packageName}/${it.key}") }
        val played = CopyOnWriteArrayList<String>()
        // Every prepared tone is logged by name and reported as 200 ms long, which lets playback
        // finish within the host run.
        ShadowMediaPlayer.setMediaInfoProvider { tones[it]?.let(played::add); ShadowMediaPlayer.MediaInfo(200, 0) }
        val server = server()
        host.binder().deviceEventController.setDeviceId("4711", address(server))
        host.app.sendBroadcast(Intent("android.intent.action.P3.down"))
        // P3 is held for 2 s, beyond the 1500 ms threshold, which plays "start" and then
        // "handled"; P2 goes up at once, which plays "start" and then "cancel" and queues nothing.
        host.run(2_000)
        host.app.sendBroadcast(Intent("android.intent.action.P3.up"))
        host.app.sendBroadcast(Intent("android.intent.action.P2.down"))
        host.app.sendBroadcast(Intent("android.intent.action.P2.up"))
        host.run(20_000) { shown("Event P3 sent") }
        host.run(2_000)
        assertEquals(listOf("start", "handled", "start", "cancel"), played)
        assertEquals(listOf("4711/4711/P3"), sent(server))
        // Two toasts in all, P3's "scheduled" and "sent"; the cancelled P2 press adds none.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun unreachableServerShowsErrorAndEventIsRetried() {
        // Started and stopped at once, which leaves a port with no listener so that the upload
        // fails to connect.
        val down = server().apply { stop() }
        host.binder().deviceEventController.setDeviceId("4711", address(down))
        host.app.sendBroadcast(Intent("android.intent.action.P1.longpress"))
        // Two toasts: "scheduled", then the connection error asserted below.
        host.run(20_000) { ShadowToast.shownToastCount() == 2 }
        assertEquals("Event P1 not sent. Error Connection fail. Check internet.", ShadowToast.getTextOfLatestToast())
        // A new server on the same port; the failed upload is retried by itself, with no further
        // key press.
        val up = server(down.port)
        host.run(25_000) { shown("Event P1 sent") }
        assertEquals(listOf("4711/4711/P1"), sent(up))
    }

    @Test
    fun undeliveredEventIsQueuedAgainWhenServiceStartsUnlessItsUploadIsPending() {
        val down = server().apply { stop() }
        host.binder().deviceEventController.setDeviceId("4711", address(down))
        host.app.sendBroadcast(Intent("android.intent.action.P4.longpress"))
        host.run(20_000) { ShadowToast.shownToastCount() == 2 }
        // Its upload request is gone: the next start queues the event again.
        val work = WorkManager.getInstance(host.app)
        // Cancels the pending upload and waits for the cancellation to complete, so that the
        // restarted service finds no work for the event.
        work.cancelAllWork().result.get()
        host.services.remove(DeteXService::class.java.name)!!.destroy()
        host.service(DeteXService::class.java)
        // With no work left, the new service instance queues the stored event again, which shows
        // the "scheduled" toast; its upload then fails again, giving the fourth toast.
        assertEquals("Event 'P4' scheduled", ShadowToast.getTextOfLatestToast())
        host.run(20_000) { ShadowToast.shownToastCount() == 4 }
        // Its upload request is still pending: the next start leaves the event to it.
        host.services.remove(DeteXService::class.java.name)!!.destroy()
        val up = server(down.port)
        // This time the upload work is still pending, so the restart adds no "scheduled" toast;
        // the pending work delivers the event, and the fifth toast is "sent".
        host.service(DeteXService::class.java)
        host.run(25_000) { shown("Event P4 sent") }
        assertEquals(5, ShadowToast.shownToastCount())
        assertEquals(listOf("4711/4711/P4"), sent(up))
        assertTrue(work.getWorkInfosByTag(UploadWorker::class.java.name).get().all { it.state.isFinished })
    }

    @Test
    fun setDeviceIdChangesWhereEventsGo() {
        val first = server()
        val second = server()
        host.binder().deviceEventController.setDeviceId("11", address(first))
        host.app.sendBroadcast(Intent("android.intent.action.P1.longpress"))
        host.run(20_000) { shown("Event P1 sent") }
        // A second setDeviceId call changes both the id and the address, so the next event reaches
        // only the second server, under id 22.
        host.binder().deviceEventController.setDeviceId("22", address(second))
        host.app.sendBroadcast(Intent("android.intent.action.P2.longpress"))
        host.run(20_000) { shown("Event P2 sent") }
        assertEquals(listOf("11/11/P1"), sent(first))
        assertEquals(listOf("22/22/P2"), sent(second))
    }

    /** onStartCommand: key names and long-press actions, any case, map to P1..P4/SOS; others queue nothing. */
    @Test
    fun serviceMapsHardwareKeysToEvents() {
        val service = host.service(DeteXService::class.java)
        fun press(key: String) = service.onStartCommand(Intent(host.app, DeteXService::class.java)
            .putExtra(DeteXService.FLAG_HARDWARE_BUTTON, true).putExtra(DeteXService.HARDWARE_BUTTON_KEY, key), 0, 1)
        host.binder().deviceEventController.setDeviceId("4711", "https://server.example:1/sdk/")
        // Bare key names and long-press actions are matched in any case; "SOS.down" and "P5" queue
        // nothing, so seven presses give five toasts.
        listOf("p1", "android.intent.action.P2.longpress", "P3", "android.intent.action.p4.LONGPRESS", "Sos", "android.intent.action.SOS.down", "P5").forEach(::press)
        assertEquals(5, ShadowToast.shownToastCount())
        listOf("P1", "P2", "P3", "P4", "SOS").forEach { assertTrue(it, shown("Event '$it' scheduled")) }
    }

    /** HardwareButtonReceiver2: the last two segments of the action are key and event; only listed actions count. */
    @Test
    fun receiver2ParsesKeyAndEventFromTheAction() {
        val receiver = HardwareButtonReceiver2()
        receiver.onReceive(host.app, Intent("android.intent.action.chatsure.p4.down"))
        // Waits past the receiver's hold timer, so that the p4 press held since "down" has started
        // DeteXService.
        Thread.sleep(1_700)
        val started = shadowOf(host.app).nextStartedService
        assertEquals("p4", started.action)
        assertEquals("p4", started.getStringExtra(DeteXService.HARDWARE_BUTTON_KEY))
        receiver.onReceive(host.app, Intent("android.intent.action.P1.up"))
        receiver.onReceive(host.app, Intent("android.intent.action.P5.down"))
        // An "up" action and an unlisted key both leave the static timer unset and start no
        // service.
        assertNull(HardwareButtonReceiver2.sTimer)
        assertNull(shadowOf(host.app).nextStartedService)
    }
}
