/*
 * Tests the tracker's parts on their own, without the service. Covers Protocol message building
 * and answer parsing, LocationProvider's filtering of fixes broadcast to it, StorageProvider's
 * black-box marking on a Realm configured with TrackerModule, and ClientController against a raw
 * ServerSocket. Listener interfaces are served by a dynamic proxy that records each call with its
 * arguments, so the tests assert call sequences as strings. Fixes reach the provider as the
 * platform's location-changed broadcasts, and each one is processed before the next is sent.
 */
package net.quasanor.prometheus.detexcore.tracker

import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Looper.getMainLooper
import io.realm.Realm
import io.realm.RealmConfiguration
import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detexcore.tracker.entity.Position
import net.quasanor.prometheus.detexcore.tracker.entity.TrackerModule
import net.quasanor.prometheus.detexcore.tracker.net.ClientController
import net.quasanor.prometheus.detexcore.tracker.net.Protocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The rules the tracker's jobs rest on: protocol lines, location filters, black-box marking, server answers. */
@RunWith(RobolectricTestRunner::class)
class TrackerRulesTest {
    private val host = AndroidHost()
    private val sent = ArrayList<Position>()

    /**
     * Builds a Position with its time in seconds, as the protocol assertions below read it.
     */
    private fun position(time: Long, latitude: Double, longitude: Double, speed: Float = 0f, bearing: Float = 0f) =
        Position().also { it.time = time; it.latitude = latitude; it.longitude = longitude; it.speed = speed; it.bearing = bearing }

    /** A listener of [type] that records each call as "name[arguments]". */
    private fun <T> recorder(type: Class<T>, calls: MutableCollection<String>): T = type.cast(
        Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> calls.add(method.name + (args?.toList() ?: "")); null })

    private fun trackerRealm() {
        Realm.init(host.app)
        // Realm is initialised on the app and TrackerModule is made the default configuration,
        // which StorageProvider and TrackerController use through Realm.getDefaultInstance.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().modules(TrackerModule()).build())
    }

    private fun locationProvider() = LocationProvider(host.app) { sent.add(it) }.apply { onStart() }

    /** A platform fix reaching the provider's receiver, as LocationManager sends it; [age] in seconds. */
    private fun fix(latitude: Double, longitude: Double, accuracy: Float = 5f, speed: Float = 0f, bearing: Float = 0f, age: Long = 0) {
        val location = Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude; it.longitude = longitude; it.accuracy = accuracy; it.speed = speed; it.bearing = bearing
            // The age moves the fix's own time back, so that a fix can look stale relative to the
            // wall clock.
            it.time = System.currentTimeMillis() - age * 1000
        }
        host.app.sendBroadcast(Intent(host.app.packageName + ".upd_location").setPackage(host.app.packageName)
            .putExtra(LocationManager.KEY_LOCATION_CHANGED, location))
        // The broadcast is delivered on the main looper, so it is idled to process the fix; the
        // short sleep separates this fix's clock time from the next one's.
        shadowOf(getMainLooper()).idle()
        Thread.sleep(20)
    }

    /** Reads what the client sends until [text] has come. */
    private fun Socket.await(text: String) {
        val seen = StringBuilder()
        // Reads one byte at a time until the text so far ends with the expected text, and fails at
        // end of stream instead of spinning.
        while (!seen.endsWith(text)) seen.append(getInputStream().read().also { assertTrue(it >= 0) }.toChar())
    }

    @Test
    fun protocolWritesHemispheresKmhAndFlags() {
        val south = position(0, -33.5, -151.25, speed = 10f, bearing = 90.7f).also { it.altitude = 12.0 }
        // Latitude −33.5 becomes 3330.00000 S (degrees followed by minutes), 10 m/s becomes 36
        // km/h, bearing 90.7 is truncated to 90, and altitude gives 12; time 0 fills the first two
        // fields.
        assertEquals("#D#5#010170;000000;3330.00000;S;15115.00000;W;36;90;12;NA;NA;NA;NA;;NA;NA", Protocol.createPositionMessage(5, south))
        // One day and 3661 s after time 0 show as 020170 and 010101; the SOS, assist and event
        // flags become the trailing "SOS:1:1,r_assist:1:1,dtx_eid:3:P1".
        val north = position(86400 + 3661, 5.25, 7.5).also { it.isSos = true; it.isAssist = true; it.event = "P1" }
        // The black box joins the positions' lines with "|" in list order, under header B.
        assertEquals("#B#1#020170;010101;0515.00000;N;00730.00000;E;0;0;0;NA;NA;NA;NA;;NA;SOS:1:1,r_assist:1:1,dtx_eid:3:P1" +
            "|010170;000000;3330.00000;S;15115.00000;W;36;90;12;NA;NA;NA;NA;;NA;NA", Protocol.createBlackBox(1, listOf(north, south)))
    }

    @Test
    fun parseAnswerSplitsHeaderTimeAndData() {
        // The first two fields are the header and the numeric time; the rest, including later '#'
        // characters, stays together as the data.
        val answer = Protocol.parseAnswer("#M#17#see #3")
        assertEquals(listOf("M", 17L, "see #3"), listOf(answer.header, answer.time, answer.data))
        assertThrows(NumberFormatException::class.java) { Protocol.parseAnswer("#AD#now#1") }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { Protocol.parseAnswer("#AD#1") }
    }

    @Test
    fun accurateFixesPassWhenStandingFarEnoughOrMovingAndTurning() {
        val provider = locationProvider()
        host.app.sendBroadcast(Intent(host.app.packageName + ".upd_location").setPackage(host.app.packageName)
            .putExtra(LocationManager.KEY_PROVIDER_ENABLED, false)) // GPS off: no location
        fix(50.0, 30.0, accuracy = 60f) // coarser than 50 m
        // A coarse fix alone keeps the 3 s interval; the interval is switched only after 20
        // minutes of poor signal.
        assertEquals(3_000, provider.currentInterval) // not yet 20 minutes of poor signal
        fix(50.0, 30.0, accuracy = 50f)
        fix(50.0003, 30.0) // 33 m, standing
        // Distances are measured from the last sent fix, 50.0, so 33 m is dropped while 67 m is
        // sent.
        fix(50.0006, 30.0) // 67 m, standing
        fix(50.0007, 30.0, speed = 10f, bearing = 350f) // speed up
        // The turn is measured across north, from 350° to 5°, which is 15°; that is too little to
        // send, while the turn to 10° makes 20° and is sent.
        fix(50.0008, 30.0, speed = 10f, bearing = 5f) // 15 degrees across north
        fix(50.0009, 30.0, speed = 10f, bearing = 10f) // 20 degrees across north
        assertEquals(listOf(50.0, 50.0006, 50.0007, 50.0009), sent.map { it.latitude })
    }

    @Test
    fun parkedTrackerSendsOneFreezeFixUntilItMovesOff() {
        val provider = locationProvider()
        // A fix that is already 180 s old while standing parks the tracker and stretches the
        // interval to 20 s; that first fix is still sent.
        fix(50.0, 30.0, accuracy = 20f, age = 180) // standing for 3 minutes: parks
        assertEquals(20_000, provider.currentInterval)
        fix(50.0001, 30.0, accuracy = 3f, age = 170)
        // While parked, the 11 m move is dropped; a 111 m move is sent and restores the 3 s
        // interval.
        fix(50.001, 30.0, age = 160) // 111 m off
        assertEquals(listOf(50.0, 50.001), sent.map { it.latitude })
        assertEquals(3_000, provider.currentInterval)
    }

    @Test
    fun sosTakesCoarserFixesForTwoSecondsAndFlagsTheFirst() {
        val provider = locationProvider()
        provider.onSosRequest(System.currentTimeMillis())
        fix(50.0, 30.0, accuracy = 150f)
        fix(50.001, 30.0, accuracy = 80f)
        // A request 3 s old is past its first 2 s, so the 150 m fix is taken and flagged; once
        // that is used, the 80 m fix falls back under the normal 50 m limit and is dropped.
        provider.onSosRequest(System.currentTimeMillis() - 3000)
        fix(50.002, 30.0, accuracy = 150f)
        fix(50.003, 30.0, accuracy = 80f) // no SOS asked
        assertEquals(listOf(50.001 to true, 50.002 to true), sent.map { it.latitude to it.isSos })
    }

    @Test
    fun blackBoxAnswerMarksTheOldestSentAndSendsTheRestWhenMoreThanOneIsLeft() {
        trackerRealm()
        val calls = ArrayList<String>()
        val storage = StorageProvider(host.app, true, recorder(StorageProvider.StorageEventListener::class.java, calls)).apply { onStart() }
        val t = System.currentTimeMillis() / 1000
        for (i in 0 until 25) storage.savePosition(position(t + i, 50.0, 30.0))
        // The first answer marks the oldest 20 of the 25 as sent, and because 5 are left the rest
        // go out as one sendBBox; the answer for 4 leaves one, so nothing more is sent.
        storage.setBlackBoxDelivered(t, 20)
        storage.setBlackBoxDelivered(t + 20, 4)
        storage.setPositionDelivered(t + 24, false)
        // Extracts every time= value from each recorded sendBBox call; exactly one call is
        // expected, carrying t+20 to t+24.
        assertEquals(listOf((20L until 25).map { t + it }), calls.filter { it.startsWith("sendBBox") }.map { call -> Regex("time=(\\d+)").findAll(call).map { it.groupValues[1].toLong() }.toList() })
        val db = Realm.getDefaultInstance()
        // Afterwards 24 rows remain, all marked sent and none unsent.
        assertEquals(listOf(24L, 0L), listOf(true, false).map { db.where(Position::class.java).equalTo("isSend", it).count() })
        storage.onStop()
        // After onStop the last known location is the position at t+23.
        assertEquals(t + 23, storage.lastKnownLocation.time)
        storage.savePosition(position(t + 30, 50.0, 30.0)) // stopped: not stored
        assertEquals(24, db.where(Position::class.java).count())
    }

    @Test
    fun switchingOnWithoutADeviceIdStartsNothing() {
        trackerRealm()
        // No device id has been stored, so switchOn returns without registering any GPS request.
        TrackerController(host.app, recorder(TrackerController.OnEventListener::class.java, ArrayList())).switchOn()
        assertTrue(shadowOf(host.app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun clientControllerPassesEachAnswerOnAndHangsUpOnARefusedLogin() {
        ServerSocket(0).use { server ->
            val calls = LinkedBlockingQueue<String>()
            val client = ClientController(host.app, recorder(ClientController.OnEventListener::class.java, calls), "tracker.example", server.localPort, "unit-1")
            // Sent before start, with no connection, so it is neither written nor awaited; the
            // first D line the server reads is for time 77.
            client.sendPosition(position(70, 1.0, 2.0).also { it.isSos = true }) // not connected: not sent, no answer awaited
            client.start()
            val peer = server.accept().apply { soTimeout = 5000 }
            val input = peer.getInputStream().bufferedReader()
            val output = peer.getOutputStream().writer()
            assertTrue(input.readLine().endsWith("#unit-1;NA"))
            client.sendPosition(position(77, 1.0, 2.0).also { it.isSos = true })
            assertTrue(input.readLine().startsWith("#D#77#"))
            // Several answers arrive in one write; the client replies only to the M message, with
            // "#AM#9#1", and the AI answer carrying "0;1" produces no call.
            output.write("#AD#77#1\r\n#AB#5#20\r\n#AI#3#0;1\r\n#AI#3#1\r\n#M#9#hi\r\n")
            output.flush()
            assertEquals("#AM#9#1", input.readLine())
            // A login answer of 0 makes the client close the socket, so the next read returns end
            // of stream.
            output.write("#AL#1#0\r\n")
            output.flush()
            assertNull(input.readLine())
            // Polls recorded calls until onCloseSession, failing through a null after 5 s of
            // silence; onOpenSession is filtered out before the comparison.
            val answers = generateSequence { calls.poll(5, TimeUnit.SECONDS) }.takeWhile { !it.startsWith("onCloseSession") }
            assertEquals(listOf("onAnswerPosition[77, 1]", "onSosSent[77]", "onAnswerBBox[5, 20]", "onAnswerPhoto[3, 1]", "onRecvMessage[9, hi]"),
                answers.filter { !it.startsWith("onOpenSession") }.toList())
        }
    }

    @Test
    fun clientControllerSendsPhotoAfterPhotoAndComesBackAfterTheServerHangsUp() {
        ServerSocket(0).use { server ->
            server.soTimeout = 5000
            val client = ClientController(host.app, recorder(ClientController.OnEventListener::class.java, ArrayList()), "tracker.example", server.localPort, "unit-1")
            val photo = File(host.app.filesDir, "p.jpg").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 50, it) } }.path
            // All sendPhoto calls run on this one thread, so each call waits for the previous one
            // to return.
            val sender = Executors.newSingleThreadExecutor() // one thread that lives on, as the app's photo thread
            val sending = { sender.submit { client.sendPhoto(photo, "jpg", 1) } }
            client.start()
            var peer = server.accept().apply { soTimeout = 5000 }
            peer.await("#unit-1;NA")
            // The first photo is answered and the second is not; the loop needs only the send
            // itself to return, not an answer.
            for (answer in listOf("#AI#1#1\r\n", "")) { // the second photo goes once the first is answered
                sending().get(5, TimeUnit.SECONDS)
                peer.await("#I#1#")
                peer.getOutputStream().write(answer.toByteArray())
            }
            // The third sendPhoto blocks until the second photo is answered, yet the position at
            // 80 still goes out on the same connection while it waits.
            val waiting = sending() // waits for the answer to the second
            client.sendPosition(position(80, 1.0, 2.0).also { it.isAssist = true })
            peer.await("#D#80#")
            peer.close() // hangs up, answering neither
            // After the hang-up the client reconnects and logs in again, and only then does the
            // waiting sendPhoto return, with the next position sent on the new connection.
            peer = server.accept().apply { soTimeout = 5000 }
            peer.await("#unit-1;NA")
            waiting.get(5, TimeUnit.SECONDS)
            client.sendPosition(position(81, 1.0, 2.0))
            peer.await("#D#81#")
            client.stop()
        }
    }
}
