/*
 * Reacts to call broadcasts from DeteXService and to the device being unlocked. A received call
 * (STATE_RX) that enters while App.USER_LIST_VISIBLE is false is stored in incomingCall and posted
 * as a notification under NOTIFY_ID. When a received call finishes, the field is cleared and that
 * notification is cancelled. ACTION_USER_PRESENT starts MainActivity only while a call is stored,
 * and that field belongs to this receiver instance.
 */
package net.quasanor.prometheus.detex.broadcasts

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import net.quasanor.prometheus.detex.App
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.ui.MainActivity
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import org.slf4j.LoggerFactory

/**
 * Shows an incoming call that enters while the users list is not on screen as a notification,
 * removes it when the call ends, and opens the main screen when the user unlocks the device
 * during such a call.
 */
class IncomingCallReceiver : BroadcastReceiver() {
    companion object {
        private val logger = LoggerFactory.getLogger(IncomingCallReceiver::class.java.simpleName)
        /**
         * One fixed id means each new call's notification replaces the last one, and
         * STATE_FINISHED can cancel it without knowing which call posted it.
         */
        const val NOTIFY_ID = 778
    }

    /**
     * Set only when a notification was shown, so it stays null for a call that entered while the
     * users list was visible, and unlocking then opens nothing.
     */
    private var incomingCall: ActiveCall? = null

    override fun onReceive(context: Context, intent: Intent) {
        logger.debug("broadcast action:" + intent.action)
        when (intent.action) {
            DeteXService.CALL_ACTION -> {
                // A call broadcast without the parcel extra is ignored.
                val call: ActiveCall = intent.getParcelableExtra(DeteXService.CALL_DATA_KEY) ?: return
                // Only received calls go on; any other call type returns before its state is read.
                if (call.callType != ActiveCall.CallTypes.STATE_RX) return
                when (call.state) {
                    ActiveCall.CallState.STATE_ENTER -> if (!App.USER_LIST_VISIBLE) {
                        incomingCall = call
                        showNotification(context, call)
                    }
                    ActiveCall.CallState.STATE_FINISHED -> {
                        incomingCall = null
                        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFY_ID)
                    }
                    else -> {
                    }
                }
            }
            Intent.ACTION_USER_PRESENT -> if (incomingCall != null) {
                context.startActivity(mainIntent(context))
            }
        }
    }

    /**
     * Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, which this
     * intent always carries.
     */
    private fun mainIntent(context: Context) =
        Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    private fun showNotification(context: Context, call: ActiveCall) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call and
        // updates it in place. Tapping opens MainActivity, and setAutoCancel removes the
        // notification on that tap.
        val contentIntent = PendingIntent.getActivity(context, 0, mainIntent(context), PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, App.KEY_NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(call.sourceName)
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFY_ID, notification)
    }
}
