/*
 * Keeps DeteXService coming back by having AlarmManager start it every minute with
 * FLAG_RESTART_SERVICE set. Every start command rebuilds the same PendingIntent, so a "stop"
 * command can cancel the alarm that an earlier "start" set.
 */
package net.quasanor.prometheus.detexcore

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock

/**
 * Action "start" schedules repeated starts of DeteXService with FLAG_RESTART_SERVICE, so a killed
 * service comes back; action "stop" cancels them and stops this service.
 */
class RestoreWorkService : Service() {

    companion object {
        /**
         * Used both as the delay before the first start and as the repeat period, 60 seconds.
         */
        const val RESTART_INTERVAL_MS = 60_000L
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val restart = Intent(applicationContext, DeteXService::class.java)
            .putExtra(DeteXService.FLAG_RESTART_SERVICE, true)
        // From API 26 the alarm must start DeteXService as a foreground service, which then has to
        // call startForeground.
        val operation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Request code 0, the same intent and FLAG_UPDATE_CURRENT give an equal PendingIntent
            // on every call, which is what lets cancel match the alarm.
            PendingIntent.getForegroundService(applicationContext, 0, restart, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            PendingIntent.getService(applicationContext, 0, restart, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // A null intent or any other action schedules nothing and cancels nothing.
        when (intent?.action) {
            "start" -> alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RESTART_INTERVAL_MS, RESTART_INTERVAL_MS, operation)
            "stop" -> {
                alarmManager.cancel(operation)
                stopSelf(startId)
            }
        }
        // The system does not recreate this service by itself after killing it.
        return START_NOT_STICKY
    }
}
