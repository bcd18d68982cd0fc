/*
 * Returns a throwable's message, or a fixed fallback text when the message is null.
 */
package net.quasanor.prometheus.detex

import android.content.Context

class ExceptionMessagesUtils {
    companion object {
        @JvmStatic
        fun parseException(ctx: Context, ex: Throwable) = ex.message ?: "unknown exception"
    }
}
