/*
 * Coordinates the storage, location and network providers of a tracker. Each position from the
 * location provider is saved, sent and recorded in the statistic. Storage hands queued messages,
 * photos and black-box batches to the network, and network answers mark those records delivered in
 * storage. Credentials and settings are loaded from CredentialManager and default shared
 * preferences at construction, and the setters persist changes and report them to OnEventListener.
 * start() runs only with a complete configuration and subscribes to message and connectivity
 * streams before connecting; stop() disposes them and shuts the providers down.
 */
package net.quasanor.prometheus.detexcore.tracker

import android.content.Context
import android.net.NetworkInfo
import android.preference.PreferenceManager
import android.util.Log
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import net.quasanor.prometheus.detexcore.detex.utils.CredentialManager
import net.quasanor.prometheus.detexcore.tracker.entity.Position
import net.quasanor.prometheus.detexcore.tracker.entity.Statistic
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage
import org.slf4j.LoggerFactory
import java.util.concurrent.TimeUnit

class TrackerController(private val context :Context,private val mListener:OnEventListener)
{
    companion object
    {
        // Used when no host is saved and split on ':', so "tracker.example:20209" yields host
        // "tracker.example" and port 20209.
        const val DEFAULT_DNS = "tracker.example:20209"

        private val logger = LoggerFactory.getLogger(TrackerController::class.java.simpleName)

        // Preference key for the update interval in seconds, read as a Long with default 0.
        @JvmStatic
        val GPS_UPDATE_INTERVAL_KEY = "i_update"
        // Preference key for the on/off switch, read with default false.
        val TRACKER_SWITCHER_KEY = "i_t_on"
    }

    /**
     * The controller calls these synchronously, both from its own public methods and from inside
     * the provider callbacks below.
     */
    interface OnEventListener
    {
        fun onCredentialsChanged(uuid:String,dns:String,port:Int)
        fun onStateChanged(connected:Boolean)
        fun onStatisticChanged(data:Statistic)
        fun onSettingsChanged(updateIntervalSeconds:Long,switcher:Boolean)
        fun onError(ex:Throwable)
        fun onMessagesChanged(data:List<TextMessage>)
        fun onSosDelivered(time:Long)
        fun onAssistDelivered(time:Long)
    }

    /**
     * Assigned once in init; every call still goes through ?.
     */
    private var storageController :StorageProvider? = null
    private var locationController :LocationProvider? = null
    private var netController :NetworkProvider? = null

    var mTrackerUUID:String =""
        private set
    private var mTrackerDns:String =""
    /**
     * Replaced by the parsed port; if parsing fails, the value in place at that point is kept.
     */
    private var mTrackerPort:Int = 20209

    private var mSwitcher:Boolean = false
    private var mInterval:Long = 0
    /**
     * Last connectivity state seen by the subscription. It stays UNKNOWN until startInternal
     * subscribes, so credentialsChanged does not connect before that.
     */
    private var prevNetworkState: NetworkInfo.State = NetworkInfo.State.UNKNOWN
    private var subscriptionNetworkStatus:Disposable= Disposables.disposed()
    private var subscriptionStorageDisposable:Disposable= Disposables.disposed()
    /**
     * True from handing a black-box batch to the network until onAnswerBBox or onCloseSession
     * clears it.
     */
    @Volatile
    private var bboxProgress = false
    /**
     * Time of the newest session open/close event handled; events that are not newer are ignored.
     */
    private var connectTimestamp = 0L

    /**
     * One mutable instance, updated in place and passed to the listener each time, so listeners
     * all receive the same object.
     */
    private var mLastKnownStatistic: Statistic = Statistic()

    private val handlerLocation = object :LocationProvider.LocationEventListener
    {
        override fun sendPosition(position: Position) {
            storageController?.savePosition(position)
            netController?.sendPosition(position)

            mLastKnownStatistic.lastPosition = position
            mListener.onStatisticChanged(mLastKnownStatistic)
        }
    }

    /**
     * Only messages without a path are sent, because photos (path set) go through
     * sendPhotoMessages.
     */
    private val handlerStorage = object :StorageProvider.StorageEventListener
    {
        override fun statistic(send: Long, blackbox: Long) {
            mLastKnownStatistic.sentCount = send
            mLastKnownStatistic.bboxCount = blackbox

            mListener.onStatisticChanged(mLastKnownStatistic)
        }

        override fun sendTextMessages(data: List<TextMessage>) {
            for (msg in data) {
                if(msg.path==null)
                    netController?.sendMessage(msg)
            }
        }

        override fun sendPhotoMessages(data: List<TextMessage>?) {
            for (photo in data!!) {
                if(photo.path!=null)
                    netController?.sendMessage(photo)
            }
        }

        override fun sendBBoxMessages(data: List<Position>?) {
            // The flag is set before sending and handed to storage, so storage sees the batch as
            // in progress until an answer or a session close resets it.
            bboxProgress = true

            netController?.sendPositions(data?.toTypedArray())
            storageController?.setSyncProcessInProgress(bboxProgress)
        }
    }

    private fun loadTrackerCredentials()
    {
        var manager = CredentialManager(context)

        mTrackerUUID = manager.loadTrackerUUID()?:""
        // If the saved value is "host" with no colon, sDns[0] is assigned first and sDns[1] then
        // throws, leaving mTrackerDns = "host" and the previous port; a non-numeric port throws
        // NumberFormatException. Either error goes to onError.
        try
        {
            val dns = manager.loadTrackerDns()?: DEFAULT_DNS
            val sDns = dns.split(":")
            mTrackerDns = sDns[0]
            mTrackerPort = sDns[1].toInt()
        }
        catch (e:Exception)
        {
            mListener.onError(e)
        }

        mSwitcher= PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TRACKER_SWITCHER_KEY,false)
        mInterval= PreferenceManager.getDefaultSharedPreferences(context).getLong(GPS_UPDATE_INTERVAL_KEY,0)

        // Reported even after a parse error, with whatever values the fields now hold.
        mListener.onCredentialsChanged(mTrackerUUID,mTrackerDns,mTrackerPort)
        mListener.onSettingsChanged(mInterval,mSwitcher)

        logger.debug("uuid:$mTrackerUUID;dns:$mTrackerDns;port:$mTrackerPort")
        logger.debug("state:$mSwitcher;inerval:$mInterval")
    }

    /**
     * Pushes the freshly loaded credentials into the network provider.
     */
    private fun setUpTrackerCredentials()
    {
        credentialsChanged()
    }

    /**
     * Does nothing when the id is unchanged; otherwise it persists the id and reconfigures the
     * network.
     */
    fun setUpUUID(id:String)
    {
        if(mTrackerUUID!=id){
            mTrackerUUID = id
            CredentialManager(context).saveTrackerUUID(mTrackerUUID)

            credentialsChanged()
        }
    }

    fun setUpHost(address:String,port:Int)
    {
        if(mTrackerDns!=address || mTrackerPort!=port) {
            mTrackerDns = address
            mTrackerPort = port
            // Stored as "address:port" so loadTrackerCredentials can split it back apart.
            CredentialManager(context).saveTrackerDns("$address:$port")
            credentialsChanged()
        }
    }

    /**
     * The switch is persisted and reported even when start() does nothing because
     * canStartTracker() is false.
     */
    fun switchOn()
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRACKER_SWITCHER_KEY,true).apply()
        mSwitcher = true
        start()

        mListener.onSettingsChanged(mInterval,mSwitcher)
    }

    fun switchOff()
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(TRACKER_SWITCHER_KEY,false).apply()
        mSwitcher = false
        stop()

        mListener.onSettingsChanged(mInterval,mSwitcher)
    }

    fun setUpdateInterval(intervalSeconds:Long)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(GPS_UPDATE_INTERVAL_KEY,intervalSeconds).apply()
        mInterval = intervalSeconds
        // mInterval is updated before the location provider is told the interval changed.
        locationController?.intervalChanged()

        mListener.onSettingsChanged(mInterval,mSwitcher)
    }

    private fun credentialsChanged()
    {
        netController?.setUpCredentials(mTrackerUUID,mTrackerDns,mTrackerPort)
        // Reconnects only when switched on and the last seen network state is CONNECTED.
        if(mSwitcher && prevNetworkState==NetworkInfo.State.CONNECTED)
            netController?.connect()

        mListener.onCredentialsChanged(mTrackerUUID,mTrackerDns,mTrackerPort)
    }

    fun canStartTracker():Boolean
    {
        // All four must hold: a non-empty UUID and host, a non-zero port and the switch on.
        return mTrackerUUID.isNotEmpty() && mTrackerDns.isNotEmpty() && mTrackerPort!=0 && mSwitcher
    }

    /**
     * False while no network provider exists.
     */
    fun isConnected():Boolean = netController?.isConnected()?:false

    private val handler = object:NetworkProvider.OnEventListener
    {
        override fun onOpenSession(timestamp: Long) {

            // A strictly newer timestamp is required, so an open that arrives after a later close
            // does not flip the state back.
            if (timestamp > connectTimestamp) {
                connectTimestamp = timestamp
                mListener.onStateChanged(true)
            }
        }

        override fun onCloseSession(timestamp: Long) {
            // A closed session ends any black-box sync, both here and in storage.
            bboxProgress = false

            if (timestamp > connectTimestamp) {
                connectTimestamp = timestamp
                mListener.onStateChanged(false)
            }

            storageController?.setSyncProcessInProgress(false)
        }

        override fun onAnswerPosition(timePosition: Long, status: Int) {
            logger.debug("onAnswerPosition time: " + timePosition +"status: " + status)
            // Status 1 means delivered; every other value is stored as not delivered.
            val delivered: Boolean = status == 1
            storageController?.setPositionDelivered(timePosition, delivered)
        }

        override fun onAnswerBBox(timeFirstPosition: Long, countPositions: Int) {
            logger.debug("onAnswerBBox time: " + timeFirstPosition + "count: " + countPositions)
            bboxProgress = false
            storageController?.setBlackBoxDelivered(timeFirstPosition, countPositions)
        }

        override fun onAnswerMessage(timeMessage: Long, status: Int) {
            val delivered: Boolean = status == 1
            storageController?.setMessageDelivered(timeMessage, delivered)
        }

        // Photos use the same delivery update as messages, keyed by time.
        override fun onAnswerPhoto(timePhoto: Long, status: Int) {
            val delivered: Boolean = status == 1
            storageController?.setMessageDelivered(timePhoto, delivered)
        }

        override fun onRecvMessage(timeMessage: Long, text: String) {
            // Incoming server text is stored as already delivered, with type "server".
            val message: TextMessage = TextMessage()
            message.time = timeMessage
            message.text = text
            message.type = "server"
            message.isDelivered = true
            storageController?.saveMessage(message)
        }

        override fun onSosSent(timeMessage: Long) {
            mListener.onSosDelivered(timeMessage)
        }

        override fun onAssistSent(timeMessage: Long) {
            mListener.onAssistDelivered(timeMessage)
        }
    }

    /**
     * This block must stay below the handler properties, since Kotlin runs initializers in textual
     * order. Providers are created before setUpTrackerCredentials, which needs netController.
     */
    init
    {
        storageController = StorageProvider(context,true,handlerStorage)
        locationController = LocationProvider(context,handlerLocation)
        netController = NetworkProvider(context,handler)

        loadTrackerCredentials()
        setUpTrackerCredentials()
    }

    /**
     * Saved first, then sent; onAnswerMessage later marks it by its time.
     */
    fun onTextMessage(sendMsg:TextMessage)
    {
        storageController?.saveMessage(sendMsg)
        netController?.sendMessage(sendMsg)
    }

    /**
     * Delivery is reported back through the network handler's onSosSent to onSosDelivered.
     */
    fun onSosMessage(requestTime:Long)
    {
        locationController?.onSosRequest(requestTime)
    }

    fun onAssistMessage(requestTime:Long)
    {
        locationController?.onAssistRequest(requestTime)
    }

    fun start()
    {
        if(canStartTracker())
            startInternal()
    }

    private fun startInternal()
    {
        // When already connected, nothing is resubscribed or restarted.
        if(isConnected())
            return

        // The old subscriptions are disposed before being replaced, so repeated starts never leave
        // two active streams.
        subscriptionStorageDisposable.dispose()
        // A 1-second debounce turns a burst of storage changes into one callback with the latest
        // list; errors are swallowed.
        subscriptionStorageDisposable =  storageController?.messagesObservable
                ?.debounce(1, TimeUnit.SECONDS)
                ?.subscribe({ data ->mListener.onMessagesChanged(data)},{})?: Disposables.disposed()

        subscriptionNetworkStatus.dispose()
        // Connectivity is watched on the io scheduler, handled on the main thread and debounced
        // for 5 seconds. Providers are notified only on a transition to CONNECTED or DISCONNECTED;
        // other states only update prevNetworkState.
        subscriptionNetworkStatus = ReactiveNetwork.observeNetworkConnectivity(context)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .debounce(5,TimeUnit.SECONDS,AndroidSchedulers.mainThread())
                .subscribe({ connectivity: Connectivity ->
                    if(connectivity.state() == NetworkInfo.State.DISCONNECTED)
                    {
                        if(prevNetworkState != connectivity.state()) {
                            logger.error("NETWORK DISCONNECTED")
                            storageController?.networkDisabled()
                            netController?.networkDisabled()
                        }
                    }
                    else if(connectivity.state() == NetworkInfo.State.CONNECTED) {

                        if(prevNetworkState != connectivity.state()){
                            logger.error("NETWORK CONNECTED")

                            netController?.networkEnabled()
                            storageController?.networkEnabled()
                        }
                    }
                    prevNetworkState = connectivity.state()
                },
                {e:Throwable -> logger.error(Log.getStackTraceString(e))})

        // The connect call is made here whatever the network state; the connectivity stream then
        // signals enable or disable transitions.
        netController?.connect()
        storageController?.onStart()
        locationController?.onStart()
    }

    fun stop()
    {
        // Subscriptions are disposed first, so no connectivity callback reaches the providers
        // while they stop.
        subscriptionNetworkStatus.dispose()
        subscriptionStorageDisposable.dispose()

        locationController?.onStop()
        storageController?.onStop()
        netController?.close()
    }
}
