/*
 * Stores the device id and server host, and turns each event string into a background upload.
 * enqueueEvent checks those credentials and hands the event to WorkManager. It then saves the
 * event in Realm along with the returned work id and shows a Toast. init runs start, which opens
 * the Realm instance used by the save step and re-queues stored undelivered events whose upload
 * work is absent or finished. stop disposes that subscription and closes Realm.
 */
package net.quasanor.prometheus.detexcore.device_event

import android.annotation.SuppressLint
import android.content.Context
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.realm.Realm

import net.quasanor.prometheus.detexcore.device_event.entity.DeviceEvent

import org.slf4j.LoggerFactory

import java.util.UUID
import java.util.concurrent.TimeUnit

@SuppressLint("CheckResult")
class DeviceEventController(val context: Context) {
    var mDeviceId: String? = null
        private set
    /**
     * Falls back to DEFAULT_DNS when nothing is stored, so it is empty only if an empty string was
     * saved.
     */
    private var mDns: String? = null
    private lateinit var subscriptionMessagesHistory: Disposable
    /**
     * Opened by start; while null, events are still scheduled but not saved.
     */
    private var db: Realm? = null

    init {
        loadTargetId()
        start()
        subscriptionMessagesHistory = Disposables.disposed()
    }

    private fun loadTargetId() {
        mDeviceId = PreferenceManager.getDefaultSharedPreferences(context).getString(DEVICE_ID_KEY, null)
        mDns = PreferenceManager.getDefaultSharedPreferences(context).getString(DEVICE_DNS_KEY, DEFAULT_DNS)
    }

    /**
     * Writes only when the id changes; apply() stores asynchronously while the field updates at
     * once.
     */
    fun saveTargetId(id: String) {
        if (mDeviceId != id) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DEVICE_ID_KEY, id).apply()
            mDeviceId = id
        }
    }

    fun saveDns(dns: String) {
        if (mDns != dns) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(DEVICE_DNS_KEY, dns).apply()
            mDns = dns
        }
    }

    /**
     * True only when both id and host are non-null and non-empty, so an id of "" gives false.
     */
    fun hasCredentials(): Boolean {
        if (mDeviceId == null || mDeviceId!!.isEmpty()) {
            return false
        }
        return if (mDns == null || mDns!!.isEmpty()) {
            false
        } else true
    }

    fun enqueueEvent(data: String, time: Long) {
        if (!hasCredentials()) {
            logger.debug("event skipped -> credentials == null")
            return
        }

        val deviceEvent = DeviceEvent(mDeviceId!!, time, data)
        enqueueEvent(deviceEvent)
    }

    /**
     * Scheduling comes first so the work id can be saved with the event. A failed save is only
     * logged, and the Toast is still shown.
     */
    private fun enqueueEvent(event: DeviceEvent) {
        val uuid = scheduleApiCall(event)
        event.taskUUID =  uuid.toString()
        try {
            db?.executeTransaction {
                it.copyToRealmOrUpdate(event)
                logger.debug("event saved: $event")
            }
        } catch (e: Exception){
            logger.error("event saving error: ${e.message}")
        }
        notifyEventScheduled(event)
    }

    // Re-schedules all events that were stored but not yet delivered and whose upload request is
    // no longer pending in WorkManager
    @SuppressLint("CheckResult")
    fun start() {
        db = Realm.getDefaultInstance()

        val undeliveredEvents = db!!.where(DeviceEvent::class.java)
            .equalTo("delivered", false)
            .findAll()

        // Detached copies let enqueueEvent set taskUUID outside a transaction. The filter keeps
        // events with no work id, or whose WorkInfo is finished or missing; a null WorkInfo gives
        // null != false, which is true. get() blocks until WorkManager answers, and an unparsable
        // id throws, ending the stream in the error handler.
        subscriptionMessagesHistory = Observable
            .fromIterable(db?.copyFromRealm(undeliveredEvents))
            .filter { it.taskUUID.isEmpty()
                    || WorkManager.getInstance(context).getWorkInfoById(UUID.fromString(it.taskUUID)).get()?.state?.isFinished != false }
            .subscribe(
                {
                    logger.debug("saved event from db: $it")
                    try {
                        enqueueEvent(it)
                    } catch (e: Exception) {
                        logger.error("saved event $it not scheduled: ${e.message}")
                    }
                },
                {
                    logger.error("saved events not read: $it")
                }

            )
    }

    /**
     * db still refers to the closed instance until start runs again.
     */
    fun stop() {
        subscriptionMessagesHistory.dispose()
        db?.close()
    }

    private fun notifyEventScheduled(event: DeviceEvent) {
        Toast.makeText(context, "Event '${event.event}' scheduled", Toast.LENGTH_LONG).show()
    }

    /**
     * Runs a one-off UploadWorker once any network is connected, with linear backoff of 10 s, 20
     * s, 30 s and so on. It returns the request id so its state can be checked later.
     */
    private fun scheduleApiCall(action: DeviceEvent): UUID{
        val inputData = workDataOf(
            UploadWorker.KEY_ACTION_STRING to action.event
            , UploadWorker.KEY_ACTION_TIME to action.time
            , UploadWorker.KEY_ACTION_TARGET to action.targetId
        )

        val constr = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val uploadWorkRequest = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(constr)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000, TimeUnit.MILLISECONDS)
            .setInputData(inputData)
            .build()

        WorkManager.getInstance(context)
            .enqueue(uploadWorkRequest)
        return uploadWorkRequest.id
    }

    companion object {
        private val logger = LoggerFactory.getLogger(DeviceEventController::class.java.simpleName)
        val DEFAULT_DNS =
            String.format(DEFAULT_SDK_SERVER_ADDR_TEMPLATE, "server.example")
        const val DEVICE_ID_KEY = "d_id"
        const val DEVICE_DNS_KEY = "d_host"
        const val DEFAULT_SDK_SERVER_ADDR_TEMPLATE = "https://%s/sdk/"
    }
}
