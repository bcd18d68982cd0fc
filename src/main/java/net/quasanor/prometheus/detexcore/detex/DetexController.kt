/*
 * Runs one device's session with the dispatch server over a WebSocket, and keeps the voice-server
 * login, password and address in CredentialManager and in VoIP's shared fields. SocketController
 * hands each incoming JSON message to msgListener, which goes through readMessage to parseMessage;
 * parseMessage switches on "MessageID" to answer handshake steps, set up audio, keep the group and
 * user lists and move the current call through its states, and the raw message then goes to
 * dataxListener. Both a ping watchdog and a reconnect timer run beside the socket: the watchdog
 * shares its tick counter with SocketController under a lock, and socket errors retry through an
 * ExponentTimer. Either start or setUpCredentials opens the connection, and stop or logout closes
 * it.
 */
package net.quasanor.prometheus.detexcore.detex

import android.content.Context
import android.os.Handler
import android.util.Base64

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import net.quasanor.prometheus.detexcore.detex.entity.DeviceConfigRequest
import net.quasanor.prometheus.detexcore.detex.entity.FleetObject
import net.quasanor.prometheus.detexcore.detex.entity.LoginRequest
import net.quasanor.prometheus.detexcore.detex.entity.PTTResponse
import net.quasanor.prometheus.detexcore.detex.net.DeteXListener
import net.quasanor.prometheus.detexcore.detex.net.MSGListener
import net.quasanor.prometheus.detexcore.detex.net.SocketController
import net.quasanor.prometheus.detexcore.detex.utils.CredentialManager
import net.quasanor.prometheus.detexcore.detex.utils.ExponentTimer
import net.quasanor.prometheus.detexcore.detex.utils.RandomClass
import net.quasanor.prometheus.detexcore.detex.voip.Opus
import net.quasanor.prometheus.detexcore.detex.voip.VoIP

import org.json.JSONArray
import org.json.JSONObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * deviceID goes out in the device config request, and its Base64 form marks messages that this
 * device sent; dataxListener receives every event and every raw message.
 */
class DetexController(val context: Context, val deviceID: UUID, val dataxListener: DeteXListener) {
    private var mVoiceLogin: String = ""
    private var mVoicePassword: String = ""
    private var mVoiceDns: String = ""

    /**
     * This block has to stay below the three credential fields: Kotlin runs field initializers and
     * init blocks in source order, so fields declared after it would reset the loaded values to
     * "".
     */
    init {
        loadVoiceServerCredentials()
        setUpVoiceServerCredentials()
    }

    /**
     * Set from the "UserID" of LOGIN_RESPONSE, or from outside through setUserID.
     */
    private var UserID: String? = null
    /**
     * One Timer thread runs both the watchdog task and the ping sender task; DEVICE_CONTEXT
     * replaces it and closeWebSocket or OnClose cancels it.
     */
    internal var pingTimer: Timer? = null
    private var reconnectTimer: ExponentTimer? = null
    /**
     * NO_WRAP keeps line breaks out, so the string can be compared exactly with SourceID and with
     * user IDs from the server.
     */
    val deviceIDEncoded: String = Base64.encodeToString(Protocol.uuidToBytes(deviceID), Base64.NO_WRAP)
    /**
     * Stays as the placeholder until the first VOICE_*_ENTER; callId checks in later PTT messages
     * compare against it.
     */
    private var activeCall: ActiveCall = ActiveCall.STUB
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this controller, and
     * runOnUiThread posts to that Looper.
     */
    private var handler: Handler = Handler()
    private val msgListener = object : MSGListener {
        override fun OnMessage(msg: JSONObject) {
            readMessage(msg)
        }

        override fun OnOpen() {
            dataxListener.OnOpen()
            // A successful open stops any pending backoff reconnect.
            reconnectTimer?.cancel()
        }

        override fun OnClose() {
            dataxListener.OnClose()
            // A normal close only stops pinging and starts no reconnect; only OnError retries.
            pingTimer?.cancel()
        }

        override fun OnError(ex: Throwable) {
            dataxListener.OnError(ex)
            reconnectAfterTimeout()
        }
    }

    /**
     * Has to be declared after msgListener: field initializers run in order, so declaring it
     * earlier would pass an uninitialized listener.
     */
    private var socketController:SocketController = SocketController(msgListener)

    private var groupObjects = ArrayList<FleetObject>()
    /**
     * Both lists change only inside parseMessage; listeners get copies.
     */
    private var userObjects = ArrayList<FleetObject>()

    companion object {
        private val log: Logger = LoggerFactory.getLogger(DetexController::class.java.simpleName)
        // Sets how often this client sends PING, apart from the PingTimeout the server sets for
        // the watchdog.
        private var PING_INTERVAL = 5000L
    }

    private fun loadVoiceServerCredentials() {
        val manager = CredentialManager(context)
        mVoiceLogin = manager.loadLogin() ?: ""
        mVoicePassword = manager.loadPass() ?: ""
        mVoiceDns = manager.loadDns() ?: ""

        // Logs only whether a password exists, never its value.
        log.debug("login:$mVoiceLogin;dns:$mVoiceDns;pass:${mVoicePassword.isNotEmpty()}")
    }

    private fun setUpVoiceServerCredentials() {
        VoIP.login = mVoiceLogin
        VoIP.password = mVoicePassword
        // Keeps the host part before the first colon, for example "host:8080" gives "host"; an
        // empty address gives "", because split on "" returns one empty item.
        VoIP.destinationIp = mVoiceDns.split(":")[0]
        VoIP.serverAddress = mVoiceDns
    }

    /**
     * Compares with the values in memory, which match the store after load or save.
     */
    private fun isVoiceServerCredentialsDiffer(login: String, password :String, dns: String): Boolean {
        return mVoiceLogin != login || mVoicePassword != password
                || mVoiceDns != dns
    }

    /**
     * True only when all three values are non-empty; logout makes it false by clearing the
     * password.
     */
    fun isVoiceServerCredentialsCompete(): Boolean {
        return mVoiceLogin.isNotEmpty()
                && mVoicePassword.isNotEmpty()
                && mVoiceDns.isNotEmpty()
    }

    /**
     * Writes to the store first, then updates the fields and pushes them into VoIP, so memory and
     * VoIP show the new values.
     */
    private fun saveVoiceServerCredentials(login: String, password: String, dns: String) {
        val manager = CredentialManager(context)

        manager.saveLogin(login)
        manager.savePass(password)
        manager.saveDns(dns)

        mVoiceLogin = login
        mVoicePassword = password
        mVoiceDns = dns

        setUpVoiceServerCredentials()
    }

    /**
     * New values force a reconnect, closing a live socket first. Equal values connect only when no
     * connection is up, so calling again with the same values while connected does nothing.
     */
    fun setUpCredentials(login:String, password:String, serverAddress:String) {
        if (isVoiceServerCredentialsDiffer(login, password, serverAddress)) {
            saveVoiceServerCredentials(login, password, serverAddress)
            reconnectWebSocket()
        } else if (!isConnected()) {
            skipAfterTimeout()
            connectWebSocket(mVoiceDns)
        }
    }

    fun logout() {
        val manager = CredentialManager(context)
        // Only the password is cleared, here and in VoIP's device config; login and address stay
        // stored. isVoiceServerCredentialsCompete returns false until a password is set again.
        manager.clearPass()
        mVoicePassword = ""
        // Pushes the empty password into VoIP, so the next device config request carries it.
        setUpVoiceServerCredentials()

        closeWebSocket()
    }

    internal fun getUserID():String?{
        return UserID
    }

    internal fun setUserID(userId:String?){
        UserID = userId
    }

    private fun runOnUiThread(runnable: Runnable) {
        handler.post(runnable)
    }

    /**
     * Cancels any pending backoff first, so the timer cannot start a second connect beside this
     * one.
     */
    fun start() {
        if (!isConnected()) {
            skipAfterTimeout()
            connectWebSocket(mVoiceDns)
        }
    }

    fun stop() {
        closeWebSocket()
    }

    /**
     * Builds a new ExponentTimer only when none exists or the old one has stopped, so repeated
     * errors advance one timer instead of restarting it. The task checks isConnected again before
     * connecting.
     */
    private fun reconnectAfterTimeout() {
        val timer = reconnectTimer
        if (timer == null || !timer.isRunning)
            reconnectTimer = ExponentTimer(500, 500, 15000).apply { setTask { if (!isConnected()) connectWebSocket(mVoiceDns) } }

        reconnectTimer?.iterate()
    }

    private fun skipAfterTimeout() {
        reconnectTimer?.cancel()
    }

    private fun reconnectWebSocket() {
        // Closing first means the new address and credentials never share a socket with the old
        // session.
        if (isConnected()) closeWebSocket()
        skipAfterTimeout()
        connectWebSocket(mVoiceDns)
    }

    private fun connectWebSocket(wsAddress: String) {
        socketController.connectWebSocket(wsAddress)
    }

    /**
     * The reconnect is cancelled before the socket closes, and the ping timer is stopped so the
     * watchdog reports no timeout on a closed socket.
     */
    private fun closeWebSocket() {
        skipAfterTimeout()
        socketController.close()
        pingTimer?.cancel()
        reconnectTimer?.cancel()
    }

    fun isConnected(): Boolean {
        return socketController.isConnected()
    }

    fun sendMessage(msg: JSONObject) {
        socketController.sendMessage(msg)
    }

    /**
     * State changes first, so the listener sees updated lists, UserID and call when it gets the
     * raw message. A missing "MessageID" makes getString throw JSONException, which leaves this
     * method before the listener is called.
     */
    private fun readMessage(msg: JSONObject) {
        parseMessage(msg)
        dataxListener.OnMessage(msg)
    }

    private fun parseMessage(msg: JSONObject?) {
        msg?.apply {
            val type: String = getString("MessageID")
            log.debug("parseMessage type$type")
            // Unknown message types change nothing here but are still sent on to the listener.
            when (type) {
                "CONFIG_SERVER_RESPONSE_NACK" -> {
                    val errorMessage = getString("Reason")
                    // A rejected config reaches the app as an error, but it goes to dataxListener
                    // and not msgListener, so no reconnect starts.
                    dataxListener.OnError(Throwable(errorMessage))
                    log.debug("parseMessage CONFIG_SERVER_RESPONSE_NACK complete")
                }
                "DEVICE_CONTEXT" -> {
                    val pingTimeOut = getInt("PingTimeout")
                    // The value becomes a Timer period in milliseconds; zero or less makes
                    // scheduleAtFixedRate throw IllegalArgumentException out of this method.
                    setPingTimer(pingTimeOut)
                    log.debug("parseMessage DEVICE_CONTEXT complete")
                }
                "CONFIG_SERVER_RESPONSE_ACK" -> {
                    try {
                        // An accepted config is answered with the login request; a failure to
                        // build or send it is only logged.
                        val loginOut = LoginRequest().data
                        sendMessage(loginOut)
                    } catch (e: Exception) {
                        log.error("parseMessage CONFIG_SERVER_RESPONSE_ACK error" + e.message)
                    }
                    log.debug("parseMessage CONFIG_SERVER_RESPONSE_ACK complete")
                }
                "SERVER_CONFIG" -> {
                    // Port and audio format have to be set before the codec and initAudio, which
                    // read sampleRate and frameSize. SSRC is picked before DeviceConfigRequest,
                    // which sends it to the server, so the !! below reads a value set two lines
                    // earlier.
                    VoIP.destinationPort = getInt("VoipPort")
                    VoIP.sampleRate = getInt("AudioSampleRate")
                    VoIP.frameSize = getInt("AudioFrameSize")
                    VoIP.SSRC = RandomClass.nextRandomPositiveInt()
                    VoIP.codec = Opus(VoIP.sampleRate, VoIP.frameSize)
                    VoIP.initAudio()
                    val deviceConfigOut = DeviceConfigRequest(VoIP.login, VoIP.password, deviceID, VoIP.SSRC!!).data
                    sendMessage(deviceConfigOut)
                    log.debug("parseMessage SERVER_CONFIG complete")
                }
                "LOGIN_RESPONSE" -> {
                    // The connected flag is set here, after login, not when the socket opens.
                    socketController.setConnected(true)
                    UserID = getString("UserID")
                    VoIP.startAudioProxy()
                    dataxListener.OnLoginComplete()
                    log.debug("parseMessage LOGIN_RESPONSE complete")
                }
                "PING" -> {
                    // Resets the watchdog counter. The counter lives on SocketController, so every
                    // controller instance shares it; the timer thread counts it under the same lock.
                    synchronized(SocketController) { SocketController.pingTimeOutTicks = 0 }
                    log.debug("parseMessage PING complete")
                }
                "DATAEX" -> {
                    // DataType 12 holds groups and 10 holds users; other types change no list.
                    // Operation 0 replaces the list, 1 adds, 2 removes by ID and 3 renames.
                    val dataType = getInt("DataType")
                    val operation = getInt("Operation")
                    val objects = getJSONArray("DataObjects")
                    when (dataType) {
                        12 -> {
                            val fleets = processDataxGroups(objects, operation)
                            dataxListener.OnGroupUpdated(fleets)
                        }
                        10 -> {
                            val users = processDataxUsers(objects, operation)
                            dataxListener.OnUserUpdated(users)
                        }
                    }
                    log.debug("parseMessage DATAEX complete")
                }
                "PTT_CONTROL" -> {
                    processPTTControl(this)
                    log.debug("parseMessage PTT_RESPONSE complete")
                }
                "PTT_RESPONSE" -> {
                    // Only Response 1 changes the call, to BUSY; other values report nothing.
                    val response = getInt("Response")
                    if (response == 1) {
                        activeCall = ActiveCall.BUSY
                        dataxListener.OnCallState(activeCall)
                    }
                    log.debug("parseMessage PTT_RESPONSE complete")
                }
            }
        }
    }

    /**
     * Saves the server timeout in SocketController's shared field and cancels any earlier Timer,
     * so repeated DEVICE_CONTEXT messages do not pile up threads.
     */
    private fun setPingTimer(pintTime: Int) {
        SocketController.pingTimeOut = pintTime.toLong()
        pingTimer?.cancel()
        pingTimer = Timer()
        // Watchdog: reports a ping timeout when no PING arrived for more than one period
        pingTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    // Example with a 10000 ms period: after a PING at 1 s, the tick at 10 s brings
                    // the counter to 1, and the tick at 20 s brings it to 2 and reports a timeout,
                    // so a timeout comes between one and two periods after the last PING.
                    val timedOut = synchronized(SocketController) {
                        (++SocketController.pingTimeOutTicks > 1).also { if (it) SocketController.pingTimeOutTicks = 0 }
                    }
                    if (timedOut) {
                        socketController.pingTimeOut()
                    }
                } catch (e: Exception) {
                    log.error("pingTimer pingTimeOut:" + e.toString())
                    // Any failure in the check counts as a timeout and restarts the count.
                    SocketController.pingTimeOutTicks = 0
                    socketController.pingTimeOut()
                }

            }
        }, SocketController.pingTimeOut, SocketController.pingTimeOut)
        pingTimer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                try {
                    val pingOutMessage = JSONObject()
                    pingOutMessage.put("MessageID", "PING")
                    socketController.sendMessage(pingOutMessage)
                } catch (e: Exception) {
                    log.error("pingTimer Message PING:" + e.toString())
                    // A failed PING send is handled like a missed ping.
                    SocketController.pingTimeOutTicks = 0
                    socketController.pingTimeOut()

                }

            }
        }, PING_INTERVAL, PING_INTERVAL)
    }

    /**
     * All six fields are read before the Control code is checked, so a message missing any of them
     * throws; the catch at the end logs it and leaves the call unchanged.
     */
    private fun processPTTControl (jptt:JSONObject){
        try{
            val control = jptt.getInt("Control")
            val sourceID = jptt.getString("SourceID")
            val sourceName = jptt.getString("SourceName")
            val targetID = jptt.getString("TargetID")
            val targetName = jptt.getString("TargetName")
            val callID = jptt.getString("CallID")

            if(control == Protocol.PTT_CONTROL.VOICE_PRIVATE_BEGIN.value){
                log.debug("ptt_control: VOICE_PRIVATE_BEGIN")
        //Send PTT response OK
        val pttResponse = PTTResponse(sourceID).data
        // A private call request only gets an acknowledgement back to its source; the call state
        // changes at VOICE_PRIVATE_ENTER.
        sendMessage(pttResponse)
    }
    else if(control == Protocol.PTT_CONTROL.VOICE_GROUP_ENTER.value){
        log.debug("ptt_control: VOICE_GROUP_ENTER")
        // An outgoing call is one whose source is this device. The stored object is the group (the
        // target) either way, as the group list and dialog look it up among the groups.
        if(sourceID == deviceIDEncoded){                              //Outgoing call
        activeCall = ActiveCall(callID, targetID, sourceName, targetName, ActiveCall.DestinationType.GROUP, ActiveCall.CallTypes.STATE_TX)
    }
        else{
        activeCall = ActiveCall(callID, targetID, sourceName, targetName, ActiveCall.DestinationType.GROUP, ActiveCall.CallTypes.STATE_RX)
    }
        activeCall.state = ActiveCall.CallState.STATE_ENTER
        dataxListener.OnCallState(activeCall)
    }
    else if(control == Protocol.PTT_CONTROL.VOICE_PRIVATE_ENTER.value){
        log.debug("ptt_control: VOICE_PRIVATE_ENTER")
        if(sourceID == deviceIDEncoded){                              //Outgoing call
        activeCall = ActiveCall(callID, targetID, sourceName, targetName, ActiveCall.DestinationType.PRIVATE, ActiveCall.CallTypes.STATE_TX)
    }
        else{
        // An incoming private call stores sourceID, so the stored ID is the other party in both
        // directions, unlike group calls.
        activeCall = ActiveCall(callID, sourceID, sourceName, targetName, ActiveCall.DestinationType.PRIVATE, ActiveCall.CallTypes.STATE_RX)
    }
        activeCall.state = ActiveCall.CallState.STATE_ENTER
        dataxListener.OnCallState(activeCall)
    }
    else if(control == Protocol.PTT_CONTROL.VOICE_PRIVATE_PRESSED.value || control == Protocol.PTT_CONTROL.VOICE_GROUP_PRESSED.value){
        log.debug("ptt_control: VOICE_PRIVATE_PRESSED,VOICE_GROUP_PRESSED ")
        // Stored in whole seconds, and set before the callId check.
        activeCall.sampleTime = System.currentTimeMillis()/1000

        // A press for a call other than the active one changes no audio and no state.
        if(activeCall.callId == callID ){
            if(sourceID == deviceIDEncoded){
                // If audio is not set up, record or track is null; the !! then throws
                // NullPointerException, which the outer catch logs, and tx, rx and the state stay
                // unchanged.
                VoIP.record!!.startRecording()
                VoIP.tx = true
                activeCall.callType = ActiveCall.CallTypes.STATE_TX
                activeCall.state = ActiveCall.CallState.STATE_PRESSED
                dataxListener.OnCallState(activeCall)
            }
            else{
                VoIP.StartAnnonceTimer()
                VoIP.track!!.play()
                VoIP.rx = true
                activeCall.callType = ActiveCall.CallTypes.STATE_RX
                activeCall.state = ActiveCall.CallState.STATE_PRESSED
                dataxListener.OnCallState(activeCall)
            }
        }
    }
    else if(control == Protocol.PTT_CONTROL.VOICE_PRIVATE_RELEASED.value || control == Protocol.PTT_CONTROL.VOICE_GROUP_RELEASED.value){
        log.debug("ptt_control: VOICE_PRIVATE_RELEASED,VOICE_GROUP_RELEASED")
        // The announce timer stops on every release, even one for another call.
        VoIP.StopAnnonceTimer()

        if(activeCall.callId == callID){
            // Stops only the devices that were running, then zeroes sequenceNumber and timestamp
            // so the next press starts from zero.
            if(VoIP.rx){
                VoIP.track!!.stop()
            }
            if(VoIP.tx){
                VoIP.record!!.stop()
            }
            VoIP.tx = false
            VoIP.rx = false
            VoIP.sequenceNumber = 0
            VoIP.timestamp = 0L
            activeCall.state = ActiveCall.CallState.STATE_RELEASED
            dataxListener.OnCallState(activeCall)
        }
    }
    else if(control == Protocol.PTT_CONTROL.VOICE_PRIVATE_END.value || control == Protocol.PTT_CONTROL.VOICE_GROUP_END.value){
        log.debug("ptt_control: VOICE_PRIVATE_END,VOICE_GROUP_END")
        // The finished call stays stored and is not reset to STUB.
        if(activeCall.callId == callID){
            activeCall.state = ActiveCall.CallState.STATE_FINISHED
            dataxListener.OnCallState(activeCall)
        }
    }
}
catch (e:Exception ) {
    log.error("PTT_CONTROL :" + e.message)
}
}

    /**
     * Operation 1 appends without checking IDs, so [A] plus A again gives [A, A]. Operation 3
     * changes only the name of an entry that exists, and unknown IDs are skipped. A missing
     * "Priority" gives 0.
     */
    private fun processDataxGroups(grps: JSONArray,op:Int): List<FleetObject>
    {
        try{
            var fo:FleetObject? = null
        if(op == 0){
            groupObjects.clear()
        }
        for(i in 0 until grps.length()){
            val obj = grps.getJSONObject(i)
            when(op){
                0,1 -> {
                    val pri = if ( obj.has("Priority") ) obj.getInt("Priority") else 0
                    fo = FleetObject(obj.getString("ID"), obj.getString("Name"),"", pri)
                    groupObjects.add(fo)
                }
                2 -> {
                    val id = obj.getString("ID")
                    groupObjects.removeAll { fleetObject -> fleetObject.objectId == id }
                }
                3 -> {
                    val pri = if ( obj.has("Priority") ) obj.getInt("Priority") else 0
                    fo = FleetObject(obj.getString("ID"), obj.getString("Name"), "", pri)
                    groupObjects.find { fleetObject -> fleetObject.objectId == fo!!.objectId }?.objectName = fo.objectName
                }
            }
        }
    }
    catch (e:Exception){
        log.error("processDataxGroups :" + e.message)
    }
        // Returns a copy of the list, so a listener never reads it while the next message changes it.
        // If parsing fails partway, items handled before the failure stay applied.
        return groupObjects.toList()
    }

    private fun processDataxUsers(usrs: JSONArray, op: Int): List<FleetObject>
    {
        try{
            var fo:FleetObject? = null
            if(op == 0){
                userObjects.clear()
            }
            for(i in 0 until usrs.length()){
                val obj = usrs.getJSONObject(i)
                when(op){
                    0,1 -> {
                        fo = FleetObject(obj.getString("ID"), obj.getString("UserName"),obj.getString("UserID"), 0)
                        // Leaves this device out of its own user list; renames skip this check but
                        // only touch entries already in the list.
                        if(fo.objectId != deviceIDEncoded){
                            userObjects.add(fo)
                        }
                    }
                    2 -> {
                        val id = obj.getString("ID")
                        userObjects.removeAll { fleetObject -> fleetObject.objectId == id }
                    }
                    3 -> {
                        // Every entry being added or renamed must have "ID", "UserName" and
                        // "UserID"; a missing key stops the loop, and entries handled before it
                        // stay applied.
                        fo = FleetObject(obj.getString("ID"), obj.getString("UserName"), obj.getString("UserID"), 0)
                        userObjects.find { fleetObject -> fleetObject.objectId == fo!!.objectId }?.objectName = fo.objectName
                    }
                }
            }
        }
        catch (e:Exception){
            log.error("processDataxUsers :" + e.message)
        }
        return userObjects.toList()
    }

    /**
     * Builds audio again with the sampleRate and frameSize from the last SERVER_CONFIG.
     */
    fun reinitAudio(){
        VoIP.initAudio()
    }
}
