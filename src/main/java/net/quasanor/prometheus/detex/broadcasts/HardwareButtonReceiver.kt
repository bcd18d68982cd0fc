/*
 * Forwards long-press broadcasts from the P1–P4 and SOS buttons to DeteXService. Each accepted
 * action is passed on both as the intent action and as an extra, together with a hardware-button
 * flag. Actions outside the registered set are only logged.
 */
package net.quasanor.prometheus.detex.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.quasanor.prometheus.detexcore.DeteXService
import org.slf4j.LoggerFactory

class HardwareButtonReceiver : BroadcastReceiver() {
    companion object {
        private val logger = LoggerFactory.getLogger(HardwareButtonReceiver::class.java.simpleName)
    }

    private var registered: MutableSet<String> = object : HashSet<String>() {
        init {
            add("android.intent.action.P1.longpress")
            add("android.intent.action.P2.longpress")
            add("android.intent.action.P3.longpress")
            add("android.intent.action.P4.longpress")
            add("android.intent.action.SOS.longpress")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Every incoming broadcast is logged before filtering, including actions that are then
        // dropped.
        logger.debug("broadcast action:" + (intent?.action ?: "no action"))
        // A null action never matches, so nothing is forwarded for it.
        if (registered.contains(intent?.action)) {
            sendActionToService(context, intent?.action)
        }
    }

    /**
     * The hardware-button flag lets the service tell these intents apart from the foreground and
     * background notices that App sends to the same service.
     */
    private fun sendActionToService(context: Context?, action: String?) {
        val intent = Intent(context, DeteXService::class.java).setAction(action)
            .putExtra(DeteXService.HARDWARE_BUTTON_KEY, action)
            .putExtra(DeteXService.FLAG_HARDWARE_BUTTON, true)
        // If the context is null, the safe call skips the start and the action is dropped.
        context?.startService(intent)
    }
}
