/*
 * Turns hardware button broadcasts into long-press actions for DeteXService. onReceive filters the
 * action against a fixed set, and parse splits it into a key name and a down or up event. A down
 * starts a 1500 ms timer, and an up cancels that timer if it is still pending. The timer is kept
 * in the companion object, so all instances share one pending press; if it fires, the key name is
 * sent to the service. A short sound marks the start, the cancel and the completion of a press.
 */
package net.quasanor.prometheus.detex.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detexcore.DeteXService
import org.slf4j.LoggerFactory
import java.util.Timer
import java.util.TimerTask

class HardwareButtonReceiver2 : BroadcastReceiver() {

    /**
     * Only these actions are handled; the two prefixes give key names of different case, so P1 and
     * p1 reach the service as different strings.
     */
    private val registered = object : HashSet<String>() {
        init {
            add("android.intent.action.P1.down")
            add("android.intent.action.P1.up")
            add("android.intent.action.P2.down")
            add("android.intent.action.P2.up")
            add("android.intent.action.P3.down")
            add("android.intent.action.P3.up")
            add("android.intent.action.P4.down")
            add("android.intent.action.P4.up")
            add("android.intent.action.SOS.down")
            add("android.intent.action.SOS.up")
            add("android.intent.action.chatsure.p1.down")
            add("android.intent.action.chatsure.p1.up")
            add("android.intent.action.chatsure.p2.down")
            add("android.intent.action.chatsure.p2.up")
            add("android.intent.action.chatsure.p3.down")
            add("android.intent.action.chatsure.p3.up")
            add("android.intent.action.chatsure.p4.down")
            add("android.intent.action.chatsure.p4.up")
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        logger.debug("broadcast action:" + (intent?.action ?: "no action"))

        // Broadcasts with no context, or with a null or empty action, are logged and then ignored.
        if (context == null || intent?.action.isNullOrEmpty()) {
            return
        }

        if (registered.contains(intent!!.action)) {
            parse(context, intent.action!!)
        }
    }

    private fun parse(context: Context, action: String) {
        // The last dot-separated segment is the event and the one before it is the key, e.g.
        // android.intent.action.chatsure.p3.down gives event down and key p3.
        val actionTags = action.split(".")
        val event = actionTags.get(actionTags.size - 1)
        val keyFunction = actionTags.get(actionTags.size - 2)

        if (event == "down") {
            startLongPressTimer(context, keyFunction)
        }
        if (event == "up") {
            stopLongPressTimer(context, keyFunction)
        }
    }

    private fun startLongPressTimer(context: Context, keyFunction: String) {
        logger.debug("startLongPressTimer: " + keyFunction)

        // A new down drops any pending press, so only the last key pressed can fire.
        sTimer?.cancel()
        sTimer = Timer()
        sTimer?.schedule(object : TimerTask() {
            override fun run() {
                sendActionToService(context, keyFunction)
                // Clearing sTimer after firing means the later up finds nothing pending, so the
                // cancel sound is not played.
                sTimer?.cancel()
                sTimer?.purge()
                sTimer = null
                var mp: MediaPlayer = MediaPlayer.create(context, R.raw.long_press_handled)
                mp.setOnCompletionListener { mp -> mp.release(); }
                mp.start()
            }
        }, 1500)

        var mp: MediaPlayer = MediaPlayer.create(context, R.raw.long_press_start)
        mp.setOnCompletionListener { mp -> mp.release(); }
        mp.start()
    }

    private fun stopLongPressTimer(context: Context, keyFunction: String) {
        logger.debug("stopLongPressTimer: " + keyFunction)

        if (sTimer != null) {
            sTimer?.cancel()
            sTimer?.purge()
            sTimer = null

            var mp: MediaPlayer = MediaPlayer.create(context, R.raw.long_press_canceled)
            mp.setOnCompletionListener { mp -> mp.release(); }
            mp.start()
        }
    }

    private fun sendActionToService(context: Context, keyFunction: String) {
        logger.debug("!!!!!!!!!sendActionToService: " + keyFunction)


        // The key name becomes both the intent action and the HARDWARE_BUTTON_KEY extra.
        val intent = Intent(context, DeteXService::class.java)
                .setAction(keyFunction)
                .putExtra(DeteXService.HARDWARE_BUTTON_KEY, keyFunction)
                .putExtra(DeteXService.FLAG_HARDWARE_BUTTON, true)
        context.startService(intent)
    }


    companion object {
        var sTimer: Timer? = null
        private val logger = LoggerFactory.getLogger(HardwareButtonReceiver2::class.java.simpleName)
    }
}
