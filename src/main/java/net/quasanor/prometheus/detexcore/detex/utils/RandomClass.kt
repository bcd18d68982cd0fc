package net.quasanor.prometheus.detexcore.detex.utils

import java.util.Random

object RandomClass {
    private val random = Random()

    /**
     * 1 to Int.MAX_VALUE - 1, e.g. for an RTP SSRC.
     */
    fun nextRandomPositiveInt(): Int = random.nextInt(Int.MAX_VALUE - 1) + 1
}
