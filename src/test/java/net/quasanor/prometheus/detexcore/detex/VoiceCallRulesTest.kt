/*
 * Runs the voice path on its static VoIP settings and a DetexController whose listener records
 * every call-state change. One test opens a local UDP socket as the destination, switches
 * transmission on, and reads the RTP packets that come in. A second test encodes and decodes a
 * tone through a single Opus instance. Two more pass PTT_CONTROL and PTT_RESPONSE messages to the
 * controller's private readMessage by reflection, then check the recorded ActiveCall states and
 * the VoIP tx and rx flags.
 */
package net.quasanor.prometheus.detexcore.detex

import net.quasanor.prometheus.detex.host.AndroidHost
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.CallState
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.CallTypes
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.DestinationType
import net.quasanor.prometheus.detexcore.detex.net.DeteXListener
import net.quasanor.prometheus.detexcore.detex.voip.Opus
import net.quasanor.prometheus.detexcore.detex.voip.VoIP
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.nio.ByteBuffer
import java.util.UUID

/** RTP packets, the Opus codec, and PTT_CONTROL / PTT_RESPONSE turned into ActiveCall states. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallRulesTest {

    private val host = AndroidHost()
    /**
     * Each OnCallState callback appends the call's state at that moment together with the call
     * object, so tests can check both the order of states and the last call's fields.
     */
    private val states = ArrayList<Pair<CallState, ActiveCall>>()
    private lateinit var controller: DetexController

    @Before
    fun audio() {
        // VoIP is configured through static fields before initAudio, and this order is needed
        // because initAudio uses them; 320 samples at 16000 Hz gives 20 ms frames.
        VoIP.sampleRate = 16000
        VoIP.frameSize = 320
        VoIP.codec = Opus(16000, 320)
        VoIP.initAudio()
        controller = DetexController(host.app, UUID.randomUUID(), object : DeteXListener() {
            override fun OnCallState(activeCall: ActiveCall) { states.add(activeCall.state to activeCall) }
        })
    }

    @After
    fun stop() {
        // VoIP state is static and outlives the test, so transmission is switched off and the
        // recorder stopped to keep audio out of the next test.
        VoIP.tx = false
        VoIP.record?.stop()
    }

    /**
     * Frame n of a 440 Hz sine at amplitude 8000, with the phase continued from sample n*320 so
     * that consecutive frames join without a jump.
     */
    private fun tone(frame: Int) = ShortArray(320) { (8000 * Math.sin(2 * Math.PI * 440 * (frame * 320 + it) / 16000)).toInt().toShort() }

    /**
     * Root mean square of the samples; for the full-amplitude sine above this is about 8000/√2,
     * roughly 5657.
     */
    private fun rms(pcm: ShortArray) = Math.sqrt(pcm.sumOf { it.toDouble() * it } / pcm.size)

    @Test
    fun rtpHeaderCarriesVersionPayloadTypeSsrcAndCountsSequenceAndTimestampPerFrame() {
        // Bound to any free port, and the 5 s timeout makes a missing packet fail the receive
        // rather than hang the test.
        val server = DatagramSocket().apply { soTimeout = 5000 }
        VoIP.destinationIp = "server.example"
        VoIP.destinationPort = server.localPort
        VoIP.SSRC = 0x1234567
        VoIP.sequenceNumber = 0
        VoIP.timestamp = 0
        VoIP.startAudioProxy()
        val receive = { DatagramPacket(ByteArray(1500), 1500).also { server.receive(it) } }
        // The first datagram arrives before recording starts and is a bare 12-byte header with no
        // audio behind it.
        val announce = receive()
        assertEquals(12, announce.length)

        VoIP.record!!.startRecording()
        VoIP.tx = true
        val packets = (0 until 3).map { receive() }
        VoIP.tx = false
        val decoder = Opus(16000, 320)
        packets.forEachIndexed { i, p ->
            val header = ByteBuffer.wrap(p.data)
            // The first byte 0x80 is RTP version 2 with no padding, extension or CSRC entries; the
            // second byte is payload type 111 with the marker bit clear.
            assertEquals(0x80, header.get(0).toInt() and 0xFF)
            assertEquals(111, header.get(1).toInt())
            // The sequence number advances by one per packet and the timestamp by one frame of
            // samples, so the third packet (i = 2) carries sequence 2 and timestamp 640.
            assertEquals(i, header.getShort(2).toInt())
            assertEquals(i * 320, header.getInt(4))
            assertEquals(0x1234567, header.getInt(8))
            // The Opus payload starts after the 12-byte header and decodes back to exactly one
            // 320-sample frame.
            assertEquals(320, decoder.decode(p.data, 12, p.length - 12).size)
        }
        server.close()
    }

    @Test
    fun opusRoundTripOfAFrameKeepsItsSamplesAndLoudness() {
        val opus = Opus(16000, 320)
        // All five frames run through the same instance, so encoder and decoder state carries from
        // frame to frame; only the last decoded frame is checked.
        val decoded = (0 until 5).map { val packet = opus.encode(tone(it)); opus.decode(packet, 0, packet.size) }
        assertEquals(320, decoded.last().size)
        // Lossy coding keeps loudness, not samples, so the decoded RMS must lie within 30% of the
        // source's, about ±1700 here.
        assertEquals(rms(tone(4)), rms(decoded.last()), rms(tone(4)) * 0.3)
    }

    private fun control(control: Int, source: String, callId: String = "call") = JSONObject().put("MessageID", "PTT_CONTROL")
        .put("Control", control).put("SourceID", source).put("SourceName", "S").put("TargetID", "target")
        .put("TargetName", "T").put("CallID", callId)

    /**
     * readMessage is private, so it is looked up by name and made accessible before it is invoked
     * on the controller.
     */
    private fun read(msg: JSONObject) = DetexController::class.java.getDeclaredMethod("readMessage", JSONObject::class.java)
        .apply { isAccessible = true }.invoke(controller, msg)

    @Test
    fun pttControlDrivesOwnCallAsTxAndOthersAsRxIgnoringOtherCallIds() {
        val own = controller.deviceIDEncoded
        read(control(1, own))
        // A message for a different CallID changes nothing: after control 1 and this one, the only
        // recorded state is STATE_ENTER.
        read(control(2, own, "another"))
        assertEquals(listOf(CallState.STATE_ENTER), states.map { it.first })
        read(control(2, own))
        assertTrue(VoIP.tx)
        // Set to a non-zero value so that the following assertion shows the finish step resetting
        // it to 0.
        VoIP.sequenceNumber = 7
        read(control(3, own))
        read(control(4, own))
        assertFalse(VoIP.tx)
        assertEquals(0, VoIP.sequenceNumber)
        val tx = states.last().second
        assertEquals(listOf(CallTypes.STATE_TX, DestinationType.PRIVATE, "target"), listOf(tx.callType, tx.destType, tx.objectId))
        assertEquals(listOf(CallState.STATE_ENTER, CallState.STATE_PRESSED, CallState.STATE_RELEASED, CallState.STATE_FINISHED), states.map { it.first })

        states.clear()
        // With a source other than this device, codes 11 to 14 run the same four states as a
        // received group call, and they toggle VoIP.rx instead of tx.
        read(control(11, "other", "group"))
        read(control(12, "other", "group"))
        assertTrue(VoIP.rx)
        read(control(13, "other", "group"))
        read(control(14, "other", "group"))
        assertFalse(VoIP.rx)
        val rx = states.last().second
        assertEquals(listOf(CallTypes.STATE_RX, DestinationType.GROUP, "target"), listOf(rx.callType, rx.destType, rx.objectId))
        assertEquals(4, states.size)
    }

    @Test
    fun pttResponseOneIsBusyAndOtherAnswersChangeNothing() {
        // Response 0 leaves the call untouched and records no state; only Response 1 records a
        // single state, and that call is marked busy.
        read(JSONObject().put("MessageID", "PTT_RESPONSE").put("Response", 0))
        assertTrue(states.isEmpty())
        read(JSONObject().put("MessageID", "PTT_RESPONSE").put("Response", 1))
        assertTrue(states.single().second.isBuzy)
    }
}
