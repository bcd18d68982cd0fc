/*
 * Binds to DeteXService, mirrors its reactive streams into LiveData for the subscribers screen,
 * and sends push-to-talk start and stop requests. startInitEngine binds once. When the connection
 * arrives, the service's controller is stored and four streams are subscribed on the main thread
 * into the inherited compositeDisposable. Those subscriptions fill the user and group lists, the
 * active call with its resolved counterpart, and the init progress flag. onCleared unbinds, clears
 * the subscriptions and drops the controller, after which every action call does nothing because
 * the controller is null-checked.
 */
package net.quasanor.prometheus.detex.ui.subscribers

import android.app.Application
import android.content.ComponentName
import android.content.Context.BIND_AUTO_CREATE
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import net.quasanor.prometheus.detex.ui.base.BaseCtxViewModel
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.DeteXService.CommunicationInterface
import net.quasanor.prometheus.detexcore.DeteXService.ConnectStatus.DISCONNECTED
import net.quasanor.prometheus.detexcore.DeteXService.ConnectStatus.LOGIN_COMPETE
import net.quasanor.prometheus.detexcore.DeteXService.DetexBinder
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.DestinationType
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.DestinationType.GROUP
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall.DestinationType.PRIVATE
import net.quasanor.prometheus.detexcore.detex.entity.PTTTrasmitSession
import org.slf4j.LoggerFactory

class SubscribersViewModel(val app: Application) : BaseCtxViewModel(app) {

    companion object {
        private val logger = LoggerFactory.getLogger(SubscribersViewModel::class.java.simpleName)
        /**
         * Priority that picks the fallback group: when no target is selected, calls go to the
         * first group whose priority equals 5.
         */
        private const val DEF_GROUP_PRIORITY = 5
    }

    /**
     * Null until the service connects, and reset on disconnect or unbind. Actions call through it
     * with ?. and silently do nothing while it is null.
     */
    private var voiceServiceController: CommunicationInterface? = null
    /**
     * Starts true so progress shows until the service reports LOGIN_COMPETE.
     */
    private val _progressInit = MutableLiveData<Boolean>().apply { value = true }
    val progressInit: LiveData<Boolean> = _progressInit
    private val _incomingUser = MutableLiveData<FleetUser>().apply { value = null }
    val incomingUser: LiveData<FleetUser> = _incomingUser
    private val _incomingGroup = MutableLiveData<FleetUser>().apply { value = null }
    val incomingGroup: LiveData<FleetUser> = _incomingGroup
    private val _activeCall = MutableLiveData<ActiveCall>().apply { value = null }
    val activeCall: LiveData<ActiveCall> = _activeCall
    /**
     * Recomputed whenever either init progress or the inherited requestInProgress changes, so it
     * needs both sources registered in init.
     */
    private val mProgress = MediatorLiveData<Boolean>()
    val progress: LiveData<Boolean> = mProgress

    private val _dataUsers = MutableLiveData<List<FleetUser>>().apply { value = ArrayList() }
    val dataUsers: LiveData<List<FleetUser>> = _dataUsers
    private val _dataGroups = MutableLiveData<List<FleetUser>>().apply { value = ArrayList() }
    val dataGroups: LiveData<List<FleetUser>> = _dataGroups
    private val _targetUser = MutableLiveData<FleetUser>()
    val targetUser: LiveData<FleetUser> = _targetUser
    private val _targetGroup = MutableLiveData<FleetUser>()
    val targetGroup: LiveData<FleetUser> = _targetGroup

    private fun shouldShowProgress(): Boolean {
        // True while either flag is true. For example, init false and request true gives true, and
        // only both false hides progress.
        return progressInit.value == true || requestInProgress.value == true
    }

    private val sConn = object : ServiceConnection {
        // Tells onCleared whether an unbind is needed. It is set from the bindService result and
        // again on connect.
        var bound = false
        override fun onServiceConnected(className: ComponentName,
                                        binder: IBinder) {
            bound = true
            voiceServiceController = (binder as DetexBinder).voiceCallController
            voiceServiceController!!.let {
                initDetexVoiceControllerBindings(it)
            }
            initFinished()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            onBindingUnbind()
        }

        // Shared by the system disconnect callback and this class's own unbind. Clearing the
        // disposables stops stream callbacks from writing into LiveData after the link is gone.
        fun onBindingUnbind() {
            bound = false
            compositeDisposable.clear()
            voiceServiceController = null
        }
    }

    init {
        mProgress.addSource(requestInProgress) { mProgress.value = shouldShowProgress() }
        mProgress.addSource(progressInit) { mProgress.value = shouldShowProgress() }
    }

    private var firstStart = true
    fun startInitEngine() {
        // Repeated calls, such as one from each recreated view, bind only once per view model
        // instance.
        if (firstStart) {
            firstStart = false
            startAndBindService()
        }
    }

    private fun startAndBindService() {
        val startIntent: Intent = DeteXService.getStartIntent(app)
        // bindService returns false when the bind cannot be made. bound then stays false, and
        // onCleared skips unbindService.
        sConn.bound = app.bindService(startIntent, sConn, BIND_AUTO_CREATE)
    }

    private fun unbindAndStopServiceIfNeed() {
        if (sConn.bound) {
            app.unbindService(sConn)
            // Android does not call onServiceDisconnected after the client's own unbind, so the
            // state is reset here by hand.
            sConn.onBindingUnbind()
        }
    }

    private fun initFinished() {

    }

    private fun initDetexVoiceControllerBindings(controller: CommunicationInterface) {
        logger.debug("bindToServiceObservers")
        compositeDisposable.add(controller.connectStatus
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logger.debug("ConnectStatus:${it.name}")
                    // LOGIN_COMPETE hides init progress and DISCONNECTED shows it again. Any other
                    // status leaves it unchanged.
                    when (it) {
                        LOGIN_COMPETE -> {
                            _progressInit.value = false
                        }
                        DISCONNECTED -> {
                            _progressInit.value = true
                        }
                        else -> {
                        }
                    }
                }, {
                    // In RxJava an error ends that subscription, so after this no more status
                    // updates arrive until the service is bound again.
                    errorEvent.value = it
                }))
        compositeDisposable.add(controller.groupObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logger.debug("getGroupObservable:${it.size}")
                    // Groups keep their priority so the fallback lookup in the call actions can
                    // match DEF_GROUP_PRIORITY. Users are built without one.
                    _dataGroups.value = it.map { item ->
                        FleetUser(item.objectId, item.objectName, item.userId, item.priority)
                    }
                }, {
                    errorEvent.value = it
                }))

        compositeDisposable.add(controller.userObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logger.debug("getUserObservable:${it.size}")
                    _dataUsers.value = it.map { item ->
                        FleetUser(item.objectId, item.objectName, item.userId)
                    }
                }, {
                    errorEvent.value = it
                }))

        compositeDisposable.add(controller.activeCallObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    logger.debug("activeCall:stub=${it.isStub}, state=${it.state.name}")
                    // A stub call clears the call and both counterparts. A real call is matched by
                    // objectId against the lists held at that moment, so a counterpart not yet
                    // loaded comes out null. Every non-PRIVATE type goes to the group branch.
                    if (!it.isStub) {
                        if (it.destType == PRIVATE) {
                            _incomingUser.value = dataUsers.value?.firstOrNull { ii -> ii.objectId == it.objectId }
                        } else {
                            _incomingGroup.value = dataGroups.value?.firstOrNull { ii -> ii.objectId == it.objectId }
                        }
                        _activeCall.value = it
                    } else {
                        _activeCall.value =  null
                        _incomingUser.value = null
                        _incomingGroup.value = null
                    }
                }, {
                    errorEvent.value = it
                }))
    }

    fun actionSelectTargetGroup(data: FleetUser?) {
        _targetGroup.value = data
    }

    fun actionSelectTargetUser(data: FleetUser?) {
        _targetUser.value = data
    }

    fun actionStartCall() {
        var destination: FleetUser? = null
        var destinationType: DestinationType = PRIVATE
        // A selected user wins over a selected group, which wins over the fallback group. For
        // example, with both targets set the call is PRIVATE to the user. With none set and groups
        // of priority 3 and 5, it is GROUP to the priority-5 group.
        when {
            targetUser.value != null -> {
                destination = targetUser.value
                destinationType = PRIVATE
            }
            targetGroup.value != null -> {
                destination = targetGroup.value
                destinationType = GROUP
            }
            else ->
                run {
                    destination = dataGroups.value?.firstOrNull { it.priority == DEF_GROUP_PRIORITY }
                    destinationType = GROUP
                }
        }
        if (destination != null) {
            val session = PTTTrasmitSession.startSession(destination!!.objectId, destinationType)
            // With no controller connected, nothing is sent and no error is raised.
            voiceServiceController?.pttStartTransmitt(session)
        } else {
            // Raised only when no destination is found, including when no group has the fallback
            // priority.
            errorEvent.value = Throwable("Select user or group")
        }
    }

    /**
     * Uses the same selection as actionStartCall, so the stop reaches the same destination as long
     * as the targets have not changed. The stop session goes through pttStartTransmitt. A missing
     * destination raises no error here.
     */
    fun actionStopCall() {
        var destination: FleetUser? = null
        var destinationType: DestinationType = PRIVATE
        when {
            targetUser.value != null -> {
                destination = targetUser.value
                destinationType = PRIVATE
            }
            targetGroup.value != null -> {
                destination = targetGroup.value
                destinationType = GROUP
            }
            else ->
                run {
                    destination = dataGroups.value?.firstOrNull { it.priority == DEF_GROUP_PRIORITY }
                    destinationType = GROUP
                }
        }
        if (destination != null) {
            val session = PTTTrasmitSession.stopSession(destination!!.objectId, destinationType)
            voiceServiceController?.pttStartTransmitt(session)
        }
    }

    fun actionLogout() {
        // Does nothing while the service is not connected.
        voiceServiceController?.logout()
    }

    fun actionPermissionGranted() {
        voiceServiceController?.permissionGranted()
    }

    override fun onCleared() {
        // Unbinding runs before super.onCleared, so the subscriptions are cleared and the
        // controller dropped while this instance is still being torn down.
        unbindAndStopServiceIfNeed()
        super.onCleared()
    }

    override fun createInject() {
    }
}
