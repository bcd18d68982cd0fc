/*
 * Runs as a WorkManager job whose input data carries the event action, its time and a fallback
 * target id. doWork reads the device id and server host from the default shared preferences,
 * builds a fresh API client and waits on the worker thread for the server's boolean reply. A true
 * reply first updates the stored record in Realm, keyed by the event time, and only then goes out
 * in the broadcast.
 */
package net.quasanor.prometheus.detexcore.device_event

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager

import androidx.work.Worker
import androidx.work.WorkerParameters

import io.realm.Realm

import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.device_event.api.ApiConfig
import net.quasanor.prometheus.detexcore.device_event.api.ApiModule
import net.quasanor.prometheus.detexcore.device_event.entity.DeviceEvent

import org.slf4j.LoggerFactory

/**
 * Sends one queued device event to the events server, with the saved device id as access token
 * and unit id, marks it delivered and reports the result by the EVENT_ACTION broadcast. A failure
 * is retried by WorkManager.
 */
class UploadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Without an action string the job fails for good: no retry and no broadcast.
        val event = inputData.getString(KEY_ACTION_STRING) ?: return Result.failure()
        // A missing time becomes 0, and that same value is what markDelivered looks up.
        val time = inputData.getLong(KEY_ACTION_TIME, 0)
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Falls back to the input target and then to an empty string, so the request is still sent
        // when neither value exists.
        val deviceId = prefs.getString(DeviceEventController.DEVICE_ID_KEY, null)
            ?: inputData.getString(KEY_ACTION_TARGET) ?: ""
        val dns = prefs.getString(DeviceEventController.DEVICE_DNS_KEY, DeviceEventController.DEFAULT_DNS)!!
        // setPackage keeps the result broadcast inside this app.
        val result = Intent(DeteXService.EVENT_ACTION)
            .setPackage(applicationContext.packageName)
            .putExtra(DeteXService.EVENT_TYPE_KEY, event)
        return try {
            val sent = ApiModule(ApiConfig.Builder(dns).build()).getApi()
                .sendEventToServer(deviceId, deviceId, time, event)
                .blockingGet()
            logger.debug("event $event at $time sent: $sent")
            if (sent) markDelivered(time)
            applicationContext.sendBroadcast(result.putExtra(DeteXService.EVENT_RESULT_KEY, sent))
            // A false reply still broadcasts false and then asks WorkManager to retry, so each
            // attempt sends its own broadcast.
            if (sent) Result.success() else Result.retry()
        } catch (e: Exception) {
            logger.error("event $event at $time not sent: ${e.message}")
            applicationContext.sendBroadcast(result.putExtra(DeteXService.EVENT_RESULT_KEY, false)
                .putExtra(DeteXService.EVENT_ERROR_KEY, e.message))
            Result.retry()
        }
    }

    private fun markDelivered(time: Long) {
        val db = Realm.getDefaultInstance()
        try {
            db.executeTransaction {
                // Only the first event with this exact time is marked; if none matches, the
                // transaction changes nothing.
                it.where(DeviceEvent::class.java).equalTo("time", time).findFirst()?.delivered = true
            }
        } finally {
            // The Realm instance is closed even when the transaction throws.
            db.close()
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(UploadWorker::class.java.simpleName)
        const val KEY_ACTION_STRING = "action"
        const val KEY_ACTION_TIME = "time"
        const val KEY_ACTION_TARGET = "target"
    }
}
