/*
 * Shows toasts reporting the outcome of events sent by DeteXService, for broadcasts whose action
 * is in its registered set. A boolean result extra picks between a "sent" message and a "not sent"
 * message. The error extra supplies the failure text, both for failed events and for broadcasts
 * with no event type.
 */
package net.quasanor.prometheus.detex.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import net.quasanor.prometheus.detexcore.DeteXService
import org.slf4j.LoggerFactory

class EventResultReceiver : BroadcastReceiver() {
    companion object {
        private val logger = LoggerFactory.getLogger(EventResultReceiver::class.java.simpleName)
    }

    /**
     * Only actions in this set are handled, and every other broadcast is silently ignored.
     */
    private var registered: MutableSet<String> = object : HashSet<String>() {
        init {
            add("net.quasanor.prometheus.detexcore.events")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or a missing action gives a null lookup, which is never in the set, so
        // such broadcasts are ignored.
        if (registered.contains(intent?.action)) {
            logger.debug("broadcast event result:" + (intent?.action ?: "no action"))
            // Without an event type, the broadcast is treated as a bare error and only the error
            // extra is shown.
            if (intent != null && intent.hasExtra(DeteXService.EVENT_TYPE_KEY)) {
                val eventType: String? = intent.getStringExtra(DeteXService.EVENT_TYPE_KEY)
                // A missing result extra defaults to false, so it falls into the failure branch.
                if (intent.getBooleanExtra(DeteXService.EVENT_RESULT_KEY, false)) {
                    Toast.makeText(
                        context,
                        "Event $eventType sent",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    val eventError: String? = intent.getStringExtra(DeteXService.EVENT_ERROR_KEY)
                    Toast.makeText(
                        context,
                        "Event $eventType not sent. Error $eventError",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // The intent is non-null here, because a null intent has already failed the action
                // check above.
                Toast.makeText(
                    context,
                    "Error " + intent!!.getStringExtra(DeteXService.EVENT_ERROR_KEY),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
