package net.quasanor.prometheus.detexcore.detex

import java.nio.ByteBuffer
import java.util.UUID

/**
 * Voice server protocol constants (the tracker has its own tracker.net.Protocol).
 */
object Protocol {

    /**
     * 16 bytes: most significant long first, both big-endian. Sent as Base64 in ID fields.
     */
    fun uuidToBytes(uuid: UUID): ByteArray {
        return ByteBuffer.allocate(16)
                .putLong(uuid.mostSignificantBits)
                .putLong(uuid.leastSignificantBits)
                .array()
    }

    /**
     * "Type" of PTT_REQUEST (and of PTT_RESPONSE).
     */
    enum class PTT_REQUEST(val value: Int) {
        VOICE_PRIVATE_PRESS(0),
        VOICE_PRIVATE_RELEASE(1),
        VOICE_GROUP_PRESS(2),
        VOICE_GROUP_RELEASE(3)
    }

    /**
     * "Control" of PTT_CONTROL. Group values are the private ones plus 10.
     */
    enum class PTT_CONTROL(val value: Int) {
        VOICE_PRIVATE_BEGIN(0),
        VOICE_PRIVATE_ENTER(1),
        VOICE_PRIVATE_PRESSED(2),
        VOICE_PRIVATE_RELEASED(3),
        VOICE_PRIVATE_END(4),
        VOICE_GROUP_ENTER(11),
        VOICE_GROUP_PRESSED(12),
        VOICE_GROUP_RELEASED(13),
        VOICE_GROUP_END(14)
    }
}
