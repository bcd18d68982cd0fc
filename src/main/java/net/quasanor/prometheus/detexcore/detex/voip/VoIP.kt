package net.quasanor.prometheus.detexcore.detex.voip

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Timer
import java.util.TimerTask

import kotlin.concurrent.thread

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The voice path: microphone → Opus → RTP over UDP to the server's VoipPort while tx, and RTP from
 * the server → Opus → speaker while rx. The server knows this device's SSRC from DEVICE_CONFIG.
 */
object VoIP {
    private val log: Logger = LoggerFactory.getLogger(VoIP::class.java.simpleName)
    private const val RTP_VERSION = 2
    const val RTP_HEADER_SIZE = 12
    const val RTP_PAYLOAD_TYPE = 111
    private const val ANNOUNCE_INTERVAL = 1000L
    private const val IDLE_SLEEP = 10L
    private const val MAX_DATAGRAM_SIZE = 1500

    var login: String = ""
    var password: String = ""
    /**
     * Host part of serverAddress ("host:port"); the UDP port comes from SERVER_CONFIG VoipPort.
     */
    var destinationIp: String = ""
    var serverAddress: String = ""
    var destinationPort: Int = 0
    var sampleRate: Int = 0
    /**
     * Samples per frame, one frame per RTP packet.
     */
    var frameSize: Int = 0
    var SSRC: Int? = null
    @Volatile
    var codec: Opus? = null
    @Volatile
    var record: AudioRecord? = null
    @Volatile
    var track: AudioTrack? = null
    @Volatile
    var tx = false
    @Volatile
    var rx = false
    @Volatile
    var sequenceNumber: Int = 0
    /**
     * In samples: grows by frameSize per packet sent.
     */
    @Volatile
    var timestamp: Long = 0L

    @Volatile
    private var socket: DatagramSocket? = null
    @Volatile
    private var destination: InetSocketAddress? = null
    private var announceTimer: Timer? = null

    /**
     * Builds microphone and speaker anew at sampleRate, 16-bit mono. Without the RECORD_AUDIO
     * permission the record is left uninitialized and startRecording throws.
     */
    fun initAudio() {
        record?.release()
        track?.release()
        record = null
        track = null
        try {
            val recordBufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frameSize * 2 * 4)
            record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize)
            val trackBufferSize = Math.max(AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), frameSize * 2 * 4)
            track = AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM)
        } catch (e: Exception) {
            log.error("initAudio:" + e.message)
        }
    }

    /**
     * A new UDP socket at each login, with one thread sending and one receiving on it; the
     * previous socket is closed, which ends its threads. A first keep-alive tells the server
     * where to send audio.
     */
    fun startAudioProxy() {
        socket?.close()
        socket = null
        try {
            val address = InetSocketAddress(destinationIp, destinationPort)
            if (address.isUnresolved) {
                log.error("startAudioProxy: unresolved $destinationIp")
                return
            }
            val udp = DatagramSocket()
            destination = address
            socket = udp
            thread(name = "VoIP-tx", isDaemon = true) { transmit(udp, address) }
            thread(name = "VoIP-rx", isDaemon = true) { receive(udp) }
            sendAnnounce()
        } catch (e: Exception) {
            log.error("startAudioProxy:" + e.message)
        }
    }

    /**
     * While rx, keep-alives go every ANNOUNCE_INTERVAL ms, the first at once.
     */
    fun StartAnnonceTimer() {
        StopAnnonceTimer()
        announceTimer = Timer(true).apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    sendAnnounce()
                }
            }, 0, ANNOUNCE_INTERVAL)
        }
    }

    fun StopAnnonceTimer() {
        announceTimer?.cancel()
        announceTimer = null
    }

    /**
     * Keep-alive: an RTP header with this SSRC and no payload.
     */
    private fun sendAnnounce() {
        val udp = socket ?: return
        val address = destination ?: return
        try {
            val packet = rtpPacket(ByteArray(0))
            udp.send(DatagramPacket(packet, packet.size, address))
        } catch (e: Exception) {
            log.error("sendAnnounce:" + e.message)
        }
    }

    private fun transmit(udp: DatagramSocket, address: InetSocketAddress) {
        val pcm = ShortArray(frameSize)
        while (!udp.isClosed) {
            try {
                val mic = record
                val opus = codec
                // A short read means the record was stopped or released: that frame is dropped.
                if (!tx || mic == null || opus == null || mic.read(pcm, 0, pcm.size) < pcm.size) {
                    Thread.sleep(IDLE_SLEEP)
                    continue
                }
                // A frame read across the release is not sent: it would follow the counters' reset.
                if (!tx) continue
                val packet = rtpPacket(opus.encode(pcm))
                sequenceNumber = (sequenceNumber + 1) and 0xFFFF
                timestamp += frameSize
                udp.send(DatagramPacket(packet, packet.size, address))
            } catch (e: Exception) {
                if (!udp.isClosed) log.error("transmit:" + e.message)
            }
        }
    }

    private fun receive(udp: DatagramSocket) {
        val buffer = ByteArray(MAX_DATAGRAM_SIZE)
        val packet = DatagramPacket(buffer, buffer.size)
        while (!udp.isClosed) {
            try {
                packet.length = buffer.size
                udp.receive(packet)
                // Header: 12 bytes and 4 per CSRC; keep-alives and other versions are skipped.
                val headerSize = RTP_HEADER_SIZE + 4 * (buffer[0].toInt() and 0x0F)
                val speaker = track
                val opus = codec
                if (!rx || speaker == null || opus == null || packet.length <= headerSize
                        || ((buffer[0].toInt() shr 6) and 0x03) != RTP_VERSION) continue
                val pcm = opus.decode(buffer, headerSize, packet.length - headerSize)
                // 16-bit PCM as bytes in the platform's order.
                val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
                bytes.asShortBuffer().put(pcm)
                speaker.write(bytes.array(), 0, bytes.capacity())
            } catch (e: Exception) {
                if (!udp.isClosed) log.error("receive:" + e.message)
            }
        }
    }

    /**
     * RTP (RFC 3550): version 2, no padding, extension, CSRC or marker; RTP_PAYLOAD_TYPE;
     * sequence number, timestamp and SSRC big-endian; then the payload.
     */
    private fun rtpPacket(payload: ByteArray): ByteArray {
        return ByteBuffer.allocate(RTP_HEADER_SIZE + payload.size)
                .put((RTP_VERSION shl 6).toByte())
                .put(RTP_PAYLOAD_TYPE.toByte())
                .putShort(sequenceNumber.toShort())
                .putInt(timestamp.toInt())
                .putInt(SSRC ?: 0)
                .put(payload)
                .array()
    }
}
