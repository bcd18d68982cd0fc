package net.quasanor.prometheus.detexcore.detex.voip

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusEncoder

/**
 * Mono Opus codec (pure-Java concentus) for frames of frameSize samples at sampleRate. Opus takes
 * 8000, 12000, 16000, 24000 or 48000 Hz and frames of 2.5 to 60 ms.
 * Encoding and decoding keep separate buffers, so one thread may encode while another decodes.
 */
class Opus(val sampleRate: Int, val frameSize: Int) {
    private val encoder = OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP)
    private val decoder = OpusDecoder(sampleRate, 1)
    private val encoded = ByteArray(MAX_PACKET_SIZE)
    private val decoded = ShortArray(frameSize)

    companion object {
        private const val MAX_PACKET_SIZE = 1275
    }

    /**
     * One frame of frameSize samples to one Opus packet.
     */
    fun encode(pcm: ShortArray): ByteArray {
        val length = encoder.encode(pcm, 0, frameSize, encoded, 0, encoded.size)
        return encoded.copyOf(length)
    }

    /**
     * One Opus packet to its samples (frameSize of them for packets of this codec's frame size).
     */
    fun decode(data: ByteArray, offset: Int, length: Int): ShortArray {
        val samples = decoder.decode(data, offset, length, decoded, 0, frameSize, false)
        return decoded.copyOf(samples)
    }
}
