/*
 * Runs as a foreground Android service that hosts three controllers and hands them to bound
 * clients: push-to-talk voice, location tracking, and queued hardware-button events. Each
 * controller reports through a listener callback that feeds RxJava subjects held by one of three
 * inner binder objects, and clients observe those subjects. Commands from clients travel the other
 * way, through binder methods into controller methods, and do nothing while the controller is
 * null. onCreate must run in order: Realm configuration, controllers, id generation, foreground
 * notification, memory monitor, wake lock. After that, onStartCommand reads the intent extras to
 * start controllers, keep the service alive or stop it, or queue a button event.
 */
package net.quasanor.prometheus.detexcore

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Debug
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.realm.Realm
import io.realm.RealmConfiguration

import java.text.DecimalFormat
import java.util.Random
import java.util.concurrent.TimeUnit

import net.quasanor.prometheus.detexcore.detex.DetexController
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import net.quasanor.prometheus.detexcore.detex.entity.FleetObject
import net.quasanor.prometheus.detexcore.detex.entity.PTTTrasmitSession
import net.quasanor.prometheus.detexcore.detex.net.DeteXListener
import net.quasanor.prometheus.detexcore.detex.utils.DeviceUtils
import net.quasanor.prometheus.detexcore.device_event.DeviceEventController
import net.quasanor.prometheus.detexcore.device_event.entity.DeviceEventModule
import net.quasanor.prometheus.detexcore.tracker.TrackerController
import net.quasanor.prometheus.detexcore.tracker.entity.Statistic
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage
import net.quasanor.prometheus.detexcore.tracker.entity.TrackerModule

import org.json.JSONObject
import org.slf4j.LoggerFactory

/**
 * The suppression covers private properties such as KEY_NOTIFICATION_CHANNEL_ID, whose names do
 * not follow camel case.
 */
@Suppress("PrivatePropertyName")
class DeteXService : Service() {

    companion object {
        /**
         * Internal, so the inner binder classes and anonymous listeners below log through the same
         * logger.
         */
        internal val logger = LoggerFactory.getLogger(DeteXService::class.java.simpleName)

        /**
         * Every startForeground call and the notification built for it use this one id, so
         * repeated calls replace the single ongoing notification and never add a second one.
         */
        val NOTIFY_ID: Int = 777

        /**
         * getStartIntent and getBindIntent build the same explicit intent. onStartCommand acts
         * only on the FLAG_ extras below, so a bare start intent just restarts the restore
         * service.
         */
        fun getStartIntent(ctx: Context): Intent = Intent(ctx, DeteXService::class.java)

        @JvmStatic
        fun getBindIntent(ctx: Context): Intent = Intent(ctx, DeteXService::class.java)

        /**
         * onStartCommand tests the FLAG_ keys only with hasExtra, so the value stored under them
         * is ignored. One intent may carry several flags, and they are handled in this order:
         * restart, foreground, background, hardware button.
         */
        @JvmStatic
        val FLAG_RESTART_SERVICE = "rst_srv"
        @JvmStatic
        val FLAG_APP_BACKGOUND = "app_bg"

        @JvmStatic
        val FLAG_APP_FOREGOUND = "app_fg"

        @JvmStatic
        val FLAG_HARDWARE_BUTTON = "hdr_event"

        /**
         * The string extra naming the pressed button, matched case-insensitively in
         * onStartCommand.
         */
        @JvmStatic
        val HARDWARE_BUTTON_KEY = "hdr_event_action"

        /**
         * notifyCall broadcasts under this action, limited to this app's package, with the
         * ActiveCall stored under CALL_DATA_KEY.
         */
        @JvmStatic
        val CALL_ACTION = "net.quasanor.prometheus.detexcore.incomingCall"
        @JvmStatic
        val EVENT_ACTION = "net.quasanor.prometheus.detexcore.events"
        @JvmStatic
        val CALL_DATA_KEY = "data"
        @JvmStatic
        val EVENT_TYPE_KEY = "hdr_event"
        @JvmStatic
        val EVENT_ERROR_KEY = "hdr_event_err"
        @JvmStatic
        val EVENT_RESULT_KEY = "hdr_event_r"

    }

    interface DeviceEventInterface {
        fun setDeviceId(deviceId: String, dns: String)
    }

    /**
     * Every observable here is backed by a BehaviorSubject except SOS. A late subscriber therefore
     * gets the latest status, settings, statistic and messages at once, but only SOS deliveries
     * that happen after it subscribes.
     */
    interface TrackerInterface {
        val connectStatus: Observable<TrackerStatus>
        val updateIntervalSeconds: Observable<Long>
        val switcherState: Observable<Boolean>
        val deviceId: Observable<String>
        val host: Observable<String>
        val statistic: Observable<Statistic>
        val messages: Observable<List<TextMessage>>
        val SOS: Observable<Long>

        fun sendSOS()
        fun sendMessage(msg: TextMessage)
        fun setUpdateInterval(intervalSeconds: Long)
        fun setDeviceId(deviceId: String)
        fun setHost(host: String, port: Int)
        fun switchOn()
        fun switchOff()
    }

    /**
     * connectStatus and the user, group and call observables replay their latest value to new
     * subscribers. errorObservable is a PublishSubject, so an error reaches only those already
     * subscribed.
     */
    interface CommunicationInterface {
        val connectStatus: Observable<ConnectStatus>
        val errorObservable: Observable<Throwable>
        val userObservable: Observable<List<FleetObject>>
        val groupObservable: Observable<List<FleetObject>>
        val activeCallObservable: Observable<ActiveCall>
        fun login(login: String, password: String, serverAddress: String)
        fun logout()
        fun pttStartTransmitt(data: PTTTrasmitSession)
        fun permissionGranted()
    }

    /**
     * Set by the DetexController listener: OnOpen gives CONNECTED, OnLoginComplete gives
     * LOGIN_COMPETE, OnClose gives DISCONNECTED.
     */
    enum class ConnectStatus {
        CONNECTED, LOGIN_COMPETE, DISCONNECTED
    }

    /**
     * Mapped from the boolean passed to onStateChanged: true gives CONNECTED, false gives
     * DISCONNECTED.
     */
    enum class TrackerStatus {
        CONNECTED, DISCONNECTED
    }

    /**
     * Inner class, so its commands reach the service's dataxController directly; each command is a
     * no-op through ?. while the controller is null.
     */
    inner class VoiceCallBinder : CommunicationInterface {

        /**
         * The init block seeds this with DISCONNECTED, so a subscriber gets a status immediately,
         * before any connection event.
         */
        val initObservable = BehaviorSubject.create<ConnectStatus>()
        override val errorObservable = PublishSubject.create<Throwable>()
        /**
         * Receives every non-null JSON object passed to the listener's OnMessage.
         */
        val messageObservable = PublishSubject.create<JSONObject>()
        override val userObservable = BehaviorSubject.create<List<FleetObject>>()
        override val groupObservable = BehaviorSubject.create<List<FleetObject>>()
        override val activeCallObservable = BehaviorSubject.create<ActiveCall>()

        init {
            initObservable.onNext(ConnectStatus.DISCONNECTED)
        }

        override val connectStatus: Observable<ConnectStatus>
            get() = initObservable

        /**
         * Only asks the controller to initialise its audio again; it opens no connection.
         */
        override fun permissionGranted() {
            dataxController?.reinitAudio()
        }

        /**
         * Only hands the credentials to the controller. On later start commands,
         * isVoiceServerCredentialsCompete decides whether onStartCommand starts the controller.
         */
        override fun login(login: String, password: String, serverAddress: String) {
            dataxController?.setUpCredentials(login, password, serverAddress)
        }

        override fun logout() {
            dataxController?.logout()
        }

        /**
         * Only the session's data payload is sent, through the controller's sendMessage.
         */
        override fun pttStartTransmitt(data: PTTTrasmitSession) {
            logger.debug("LocalBinder pttStartTransmitt")
            dataxController?.sendMessage(data.data)
        }
    }

    /**
     * Saves the target id and dns into eventController. The hardware-button branch of
     * onStartCommand queues events only when that controller reports hasCredentials() as true.
     */
    inner class DeviceEventBinder : DeviceEventInterface {

        override fun setDeviceId(deviceId: String, dns: String) {
            eventController?.saveTargetId(deviceId)
            eventController?.saveDns(dns)
        }
    }

    /**
     * Inner class whose subjects are fed by the TrackerController.OnEventListener created in
     * initTrackerController.
     */
    inner class TrackerBinder : TrackerInterface {

        val initObservable = BehaviorSubject.create<TrackerStatus>()
        val errorObservable = PublishSubject.create<Throwable>()
        val intervalObservable = BehaviorSubject.create<Long>()
        val switcherObservable = BehaviorSubject.create<Boolean>()
        val deviceIdObservable = BehaviorSubject.create<String>()
        val hostObservable = BehaviorSubject.create<String>()
        val statisticObservable = BehaviorSubject.create<Statistic>()
        val messagesObservable = BehaviorSubject.create<List<TextMessage>>()
        /**
         * Both are PublishSubjects of delivery times, so a subscriber sees only deliveries that
         * happen after it subscribes.
         */
        val sosObservable = PublishSubject.create<Long>()
        val assistObservable = PublishSubject.create<Long>()

        init {
            // initTrackerController emits DISCONNECTED once more after the controller is built, so
            // a subscriber receives the same value again.
            initObservable.onNext(TrackerStatus.DISCONNECTED)
        }

        override fun setUpdateInterval(intervalSeconds: Long) {
            trackerController?.setUpdateInterval(intervalSeconds)
        }

        /**
         * The same id goes into the tracker UUID and the event target id, keeping the two equal,
         * as generateIdIfNecessary does.
         */
        override fun setDeviceId(deviceId: String) {
            trackerController?.setUpUUID(deviceId)
            eventController?.saveTargetId(deviceId)
        }

        /**
         * hostObservable is fed from onCredentialsChanged as one "dns:port" string; for example,
         * dns "h" with port 5000 becomes "h:5000".
         */
        override fun setHost(host: String, port: Int) {
            trackerController?.setUpHost(host, port)
        }

        override fun switchOn() {
            trackerController?.switchOn()
        }

        override fun switchOff() {
            trackerController?.switchOff()
        }

        override fun sendMessage(msg: TextMessage) {
            trackerController?.onTextMessage(msg)
        }

        override fun sendSOS() {
            // Epoch milliseconds, the clock of Location.getTime() that LocationProvider compares it with.
            trackerController?.onSosMessage(System.currentTimeMillis())
        }

        /**
         * Each getter returns the subject typed as Observable, so code holding only the interface
         * cannot push values into it.
         */
        override val connectStatus: Observable<TrackerStatus>
            get() = initObservable

        override val updateIntervalSeconds: Observable<Long>
            get() = intervalObservable

        override val switcherState: Observable<Boolean>
            get() = switcherObservable

        override val deviceId: Observable<String>
            get() = deviceIdObservable

        override val host: Observable<String>
            get() = hostObservable

        override val statistic: Observable<Statistic>
            get() = statisticObservable

        override val messages: Observable<List<TextMessage>>
            get() = messagesObservable

        override val SOS: Observable<Long>
            get() = sosObservable

    }

    /**
     * The one Binder handed to every client. It is a plain local Binder with no cross-process
     * interface, so only clients in the same process can cast the IBinder back to DetexBinder and
     * reach the three fields.
     */
    data class DetexBinder(val voiceCallController: CommunicationInterface,
                           val trackerController: TrackerInterface,
                           val deviceEventController: DeviceEventBinder
    ) : Binder()

    /**
     * Returns the same mBinder whatever the intent. Property initialisers run at construction, so
     * mBinder already exists before the system calls onBind.
     */
    override fun onBind(intent: Intent): IBinder? = mBinder
    /**
     * Binder object
     */
    private val voiceCallBinderObject = VoiceCallBinder()
    /**
     * Built at construction, before onCreate assigns the controllers; their init blocks seed the
     * status subjects at that point.
     */
    private val trackerBinderObject = TrackerBinder()
    private val deviceEventBinderObject = DeviceEventBinder()

    /**
     * The three binder objects are bundled into the single object that onBind returns to every
     * client.
     */
    private val mBinder = DetexBinder(voiceCallBinderObject, trackerBinderObject, deviceEventBinderObject)

    /**
     * Assigned in onCreate and stopped in onDestroy; every use goes through ?. so a null
     * controller skips the call.
     */
    private var dataxController: DetexController? = null
    private var trackerController: TrackerController? = null
    private var eventController: DeviceEventController? = null
    private var wakelock: PowerManager.WakeLock? = null

    /**
     * initChannel and NotificationCompat.Builder must use the same id; otherwise, on Android O and
     * later, the notification would point to a channel that was never created.
     */
    private val KEY_NOTIFICATION_CHANNEL_ID = "location_service"
    private var trackerCompositeDisposable = CompositeDisposable()

    /**
     * Starts as an already-disposed Disposable, so startMonitor and onDestroy can check isDisposed
     * without handling null.
     */
    private var subscriptionMonitor: Disposable = Disposables.disposed()


    /**
     * Realm must be configured first, because its default configuration registers TrackerModule
     * and DeviceEventModule before those controllers exist. generateIdIfNecessary needs both the
     * tracker and event controllers, so it runs after them.
     */
    override fun onCreate() {
        super.onCreate()
        initRealm()
        initDataxController()
        initTrackerController()
        initDeviceEventController()
        generateIdIfNecessary()

        val notification = createNotification()
        startForeground(NOTIFY_ID, notification)
        startMonitor()

        // Only created here; it is acquired per start flag in onStartCommand, so it is not
        // reference counted: the one release in scheduleFinishSelf lets it go.
        wakelock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "${getString(R.string.app_name)}_sync_wake_lock")
        wakelock?.setReferenceCounted(false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.debug("wakelock acquired")
        // Both checks are read once, before any branch runs, so a controller started in one branch
        // does not change what later branches see. Through == true, a null controller counts as
        // unable to run.
        val trackerCanRun = trackerController?.canStartTracker() == true
        val detexCanRun = dataxController?.isVoiceServerCredentialsCompete() == true
        // Runs on every start command, whatever the flags, so the restore service is stopped and
        // started again each time; it goes first, so that scheduleFinishSelf below stops it for good.
        restartRestoreService()

        // For example, complete voice credentials with a tracker that cannot start leads to
        // dataxController.start() only. With neither able to run, scheduleFinishSelf releases the
        // wake lock acquired just above and stops the service.
        intent?.let {
            if (it.hasExtra(FLAG_RESTART_SERVICE)) {
                logger.debug("FLAG_RESTART_SERVICE")

                startForeground(NOTIFY_ID, createNotification())
                wakelock?.acquire()

                if (!detexCanRun && !trackerCanRun) {
                    scheduleFinishSelf()
                } else {
                    if (detexCanRun) dataxController?.start()
                    if (trackerCanRun) trackerController?.start()
                }
            }
        }
        // Unlike the restart branch, this one never finishes the service, even when neither
        // controller can run; the service stays in the foreground and keeps the wake lock.
        intent?.let {
            if (it.hasExtra(FLAG_APP_FOREGOUND)) {
                logger.debug("FLAG_APP_FOREGOUND")
                val notification = createNotification()
                startForeground(NOTIFY_ID, notification)
                wakelock?.acquire()

                if (detexCanRun) {
                    dataxController?.start()
                }
                logger.debug("tracker:$trackerCanRun")
                if (trackerCanRun) {
                    trackerController?.start()
                }
            }
        }

        // Starts no controller. It only shuts the service down when nothing can run; otherwise the
        // controllers keep whatever state they already have.
        intent?.let {
            if (it.hasExtra(FLAG_APP_BACKGOUND)) {
                logger.debug("FLAG_APP_BACKGOUND")
                startForeground(NOTIFY_ID, createNotification())
                wakelock?.acquire()

                if (!detexCanRun && !trackerCanRun) scheduleFinishSelf()
            }
        }

        // For example, an extra of "android.intent.action.SOS.LONGPRESS" is lowercased, matches,
        // and maps to "SOS". An action not listed maps to null, and nothing is queued.
        intent?.let {
            if (it.hasExtra(FLAG_HARDWARE_BUTTON)) {
                logger.debug("FLAG_HARDWARE_BUTTON")
                if (eventController?.hasCredentials() == true) {
                    val event = it.getStringExtra(HARDWARE_BUTTON_KEY)
                    val eventName: String? = when (event.toLowerCase()) {
                        "p1", "android.intent.action.p1.longpress" -> "P1"
                        "android.intent.action.p2.longpress", "p2" -> "P2"
                        "android.intent.action.p3.longpress", "p3" -> "P3"
                        "android.intent.action.p4.longpress", "p4" -> "P4"
                        "android.intent.action.sos.longpress", "sos" -> "SOS"
                        else -> null
                    }
                    // The event time is in whole epoch seconds, unlike the milliseconds sendSOS
                    // uses; 12_345_678 ms becomes 12_345.
                    eventName?.let { name ->
                        val time = System.currentTimeMillis() / 1000
                        eventController?.enqueueEvent(name, time)
                    }
                }
            }
        }

        // If the process is killed, the system does not recreate the service by itself; only a new
        // start intent brings it back.
        return START_NOT_STICKY
    }

    // When both the tracker UUID and the device id are empty, a shared random id is assigned
    private fun generateIdIfNecessary() {
        // The "== true" checks mean a null controller counts as not empty, so no id is generated
        // then; a device id never saved (null) counts as empty.
        val trackerUuidEmpty = trackerController?.mTrackerUUID?.isEmpty() == true
        // isNullOrEmpty makes a device id that was never saved count as empty.
        val deviceIdEmpty = eventController?.let { it.mDeviceId.isNullOrEmpty() } == true

        if (trackerUuidEmpty && deviceIdEmpty) {
            var deviceId = ""
            if (deviceId.isEmpty()) {
                // nextInt is exclusive of its bound of Integer.MAX_VALUE / 8 = 268435455, so the
                // id is a decimal string from 0 to 268435454, at most nine digits.
                deviceId = Random().nextInt(Integer.MAX_VALUE / 8).toString()
            }
            // One value goes to both controllers, so the tracker UUID and the event target id
            // start out equal.
            eventController?.saveTargetId(deviceId)
            trackerController?.setUpUUID(deviceId)
        }
    }

    private fun createNotification(): Notification {
        val pm = applicationContext.packageManager
        // The package must have a launcher activity; otherwise !! throws here, and so does every
        // startForeground call that builds a notification.
        val notificationIntent = pm.getLaunchIntentForPackage(applicationContext.packageName)!!
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_CANCEL_CURRENT replaces the PendingIntent from the previous
        // call, because this runs on every start command.
        val contentIntent = PendingIntent.getActivity(applicationContext, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT)

        // Creating a channel that already exists with the same id changes only its name and
        // description, so calling this on every start command is harmless.
        initChannel(applicationContext)


        return NotificationCompat.Builder(this,
                KEY_NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.ic_stat).build()
    }

    private fun initChannel(context: Context) {

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Channels do not exist below Android O, so nothing is created there and the builder's
        // channel id has no effect.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {

        } else {
            val channelName = context.getString(R.string.foregroung_notification_channel_name)
            val channelDescription = context.getString(R.string.foregroung_notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT

            val notificationChannel = NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID, channelName, importance)
            notificationChannel.description = channelDescription

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun initDataxController() {
        logger.debug("initDataxController")

        // The voice controller gets its id from DeviceUtils, not the shared id that
        // generateIdIfNecessary assigns to the tracker and event controllers.
        val deviceId = DeviceUtils.GetDeviceID(this)

        // Each listener callback pushes into the matching VoiceCallBinder subject; connection
        // events all go into initObservable as a ConnectStatus.
        dataxController = DetexController(applicationContext, deviceId, object : DeteXListener() {
            override fun OnMessage(msg: JSONObject?) {
                msg?.let { voiceCallBinderObject.messageObservable.onNext(it) }
            }

            override fun OnOpen() {
                voiceCallBinderObject.initObservable.onNext(ConnectStatus.CONNECTED)
            }

            override fun OnClose() {
                voiceCallBinderObject.initObservable.onNext(ConnectStatus.DISCONNECTED)
            }

            override fun OnError(ex: Throwable) {
                voiceCallBinderObject.errorObservable.onNext(ex)
            }

            override fun OnLoginComplete() {
                voiceCallBinderObject.initObservable.onNext(ConnectStatus.LOGIN_COMPETE)
            }

            // A call state change has three effects, in this order: the subject is updated, a tone
            // is played, and a broadcast is sent.
            override fun OnCallState(activeCall: ActiveCall) {
                voiceCallBinderObject.activeCallObservable.onNext(activeCall)
                playSound(activeCall)
                notifyCall(activeCall)
            }

            override fun OnGroupUpdated(data: List<FleetObject>) {
                voiceCallBinderObject.groupObservable.onNext(data)
            }

            override fun OnUserUpdated(data: List<FleetObject>) {
                voiceCallBinderObject.userObservable.onNext(data)
            }
        })
        logger.debug("initDataxController finished")
    }

    /**
     * Compiling putExtra with activeCall requires ActiveCall to be Parcelable or Serializable.
     * setPackage limits delivery to receivers inside this app.
     */
    private fun notifyCall(activeCall: ActiveCall) {
        val intent = Intent()
                .setAction(CALL_ACTION)
                .setPackage(packageName)
                .putExtra(CALL_DATA_KEY, activeCall)
        applicationContext.sendBroadcast(intent)
    }

    private fun initTrackerController() {
        logger.debug("initTrackerController")

        // Each listener callback feeds the matching TrackerBinder subject; onSettingsChanged
        // updates both the interval and the switch state.
        trackerController = TrackerController(applicationContext, object : TrackerController.OnEventListener {
            override fun onStateChanged(state: Boolean) {
                trackerBinderObject.initObservable.onNext(if (state) TrackerStatus.CONNECTED else TrackerStatus.DISCONNECTED)
            }

            override fun onStatisticChanged(data: Statistic) {
                trackerBinderObject.statisticObservable.onNext(data)
            }

            override fun onSettingsChanged(updateInterval: Long, state: Boolean) {
                trackerBinderObject.intervalObservable.onNext(updateInterval)
                trackerBinderObject.switcherObservable.onNext(state)
            }

            override fun onCredentialsChanged(uuid: String, dns: String, port: Int) {
                trackerBinderObject.deviceIdObservable.onNext(uuid)
                trackerBinderObject.hostObservable.onNext("$dns:$port")
            }

            override fun onError(ex: Throwable) {
                trackerBinderObject.errorObservable.onNext(ex)
            }

            override fun onSosDelivered(time: Long) {
                trackerBinderObject.sosObservable.onNext(time)
            }

            override fun onAssistDelivered(time: Long) {
                trackerBinderObject.assistObservable.onNext(time)
            }

            override fun onMessagesChanged(data: List<TextMessage>) {
                trackerBinderObject.messagesObservable.onNext(data)
            }
        })

        trackerBinderObject.initObservable.onNext(TrackerStatus.DISCONNECTED)

        // If either location permission is missing, the tracker is switched off; canStartTracker
        // then decides on later start commands whether it may run.
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            logger.debug("initTrackerController NO PERMISSION")
            trackerController?.switchOff()
            showTrackerPermissionNotification()
        }
        logger.debug("initTrackerController finished")
    }

    private fun initDeviceEventController() {
        eventController = DeviceEventController(applicationContext)
    }

    /**
     * deleteRealmIfMigrationNeeded wipes the stored tracker and event data when the schema
     * changes, instead of migrating it. modules() limits the schema to those two modules.
     */
    private fun initRealm() {
        Realm.init(baseContext)

        val config = RealmConfiguration.Builder()
                .deleteRealmIfMigrationNeeded()
                .modules(TrackerModule(), DeviceEventModule())
                .build()
        Realm.setDefaultConfiguration(config)
    }

    /**
     * A busy call always plays tx_busy, whatever its state. Pressed: rx_start_group for a group
     * receive, rx_start for any other receive, tx_start otherwise. Released: rx_stop for a
     * receive, tx_stop otherwise. Any other state is silent. === on enum constants is the same as
     * ==.
     */
    private fun playSound(activeCall: ActiveCall) {
        if (activeCall.isBuzy) {
            playSound(R.raw.tx_busy)
            return
        }
        when (activeCall.state) {
            ActiveCall.CallState.STATE_PRESSED -> {

                if (activeCall.callType === ActiveCall.CallTypes.STATE_RX) {
                    if (activeCall.destType === ActiveCall.DestinationType.GROUP) {
                        playSound(R.raw.rx_start_group)
                    } else {
                        playSound(R.raw.rx_start)
                    }
                } else {
                    playSound(R.raw.tx_start)
                }
            }
            ActiveCall.CallState.STATE_RELEASED -> {

                if (activeCall.callType === ActiveCall.CallTypes.STATE_RX) {
                    playSound(R.raw.rx_stop)
                } else {
                    playSound(R.raw.tx_stop)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Mutes the microphone for the length of the tone and unmutes it 250 ms after playback
     * completes, after releasing the player.
     */
    private fun playSound(id: Int) {
        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_CURRENT
        audioManager.setMicrophoneMute(true)

        val mp = MediaPlayer.create(applicationContext, id)

        mp.setOnCompletionListener { mediaPlayer ->
            mediaPlayer.release()
            // The Handler is created inside the completion callback, so the unmute is posted to
            // that callback thread's looper.
            Handler().postDelayed({
                audioManager.setMicrophoneMute(false)
            }, 250)
        }
        mp.start()
    }

    /**
     * Disposing the previous subscription first keeps at most one three-minute timer running if
     * this is called again. The empty error consumer swallows errors from the interval.
     */
    private fun startMonitor() {
        if (!subscriptionMonitor.isDisposed) {
            subscriptionMonitor.dispose()
        }

        subscriptionMonitor = Observable.interval(3, TimeUnit.MINUTES).subscribe({
            val nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize().toDouble()
            val nativeHeapSize = Debug.getNativeHeapSize().toDouble()
            val nativeHeapFreeSize = Debug.getNativeHeapFreeSize().toDouble()

            val df = DecimalFormat()
            df.maximumFractionDigits = 2
            df.minimumFractionDigits = 2

            logger.debug("-=MONITORING=-")
            // Dividing by 1048576 (2^20) turns bytes into megabytes, with two decimals; 52428800
            // bytes is logged as "50.00MB".
            logger.debug("MONITORING debug.heap native: allocated "
                    + df.format(nativeHeapAllocatedSize / 1048576) + "MB of "
                    + df.format(nativeHeapSize / 1048576) + "MB ("
                    + df.format(nativeHeapFreeSize / 1048576) + "MB free)")

            val dalvikHeapAllocatedSize = Runtime.getRuntime().totalMemory().toDouble()
            val dalvikHeapSize = Runtime.getRuntime().maxMemory().toDouble()
            val dalvikHeapFreeSize = Runtime.getRuntime().freeMemory().toDouble()

            logger.debug("MONITORING debug.memory: allocated: "
                    + df.format(dalvikHeapAllocatedSize / 1048576) + "MB of "
                    + df.format(dalvikHeapSize / 1048576) + "MB ("
                    + df.format(dalvikHeapFreeSize / 1048576) + "MB free)")
        }) {}
    }

    /**
     * Sends "stop" and then "start" to RestoreWorkService as two start commands to the same
     * service, so its work begins afresh each time.
     */
    private fun restartRestoreService() {
        stopRestoreService()
        startService(Intent(applicationContext, RestoreWorkService::class.java).setAction("start"))
    }

    private fun stopRestoreService() {
        startService(Intent(applicationContext, RestoreWorkService::class.java).setAction("stop"))
    }

    /**
     * Releases the wake lock, drops foreground state, stops the restore service and then itself.
     */
    private fun scheduleFinishSelf() {
        logger.debug("stopSelf")
        // The isHeld check means a lock never acquired on this path is not released.
        if (wakelock?.isHeld == true) {
            wakelock?.release()
        }
        stopForeground(true)
        stopRestoreService()
        removeNotifications()
        // stopSelf without a startId stops the service whatever start commands followed; onDestroy
        // then stops the controllers.
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        logger.debug("onDestroy")
        // Stops the restore service again, then tears down the monitor, the wake lock and the
        // controllers, so destruction by any route leaves nothing running.
        stopRestoreService()

        if (!subscriptionMonitor.isDisposed) {
            subscriptionMonitor.dispose()
        }

        if (wakelock?.isHeld == true) {
            wakelock?.release()
        }
        trackerCompositeDisposable.clear()
        trackerController?.stop()
        dataxController?.stop()
        eventController?.stop()
        removeNotifications()
    }

    private fun showTrackerPermissionNotification() {
    }

    private fun removeNotifications() {
    }
}
