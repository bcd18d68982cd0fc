/*
 * Connects the dashboard to the tracker service. startInitEngine starts and binds the service
 * once. When the binder arrives, the controller's streams are observed on the main thread and
 * copied into LiveData for the switch, interval, device id and init progress. engineInited turns
 * true after binding and false on disconnect or unbind. User actions go to the controller only
 * when they differ from the current LiveData value, and the controller's replies come back through
 * the same streams. onCleared unbinds if the service is still bound.
 */
package net.quasanor.prometheus.detex.ui.dashboard

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers

import net.quasanor.prometheus.detex.MainPref
import net.quasanor.prometheus.detex.ui.base.BaseCtxViewModel
import net.quasanor.prometheus.detexcore.DeteXService

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DashboardViewModel(val app: Application) : BaseCtxViewModel(app) {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(DashboardViewModel::class.java.simpleName)
    }

    /**
     * Non-null only while connected, so the action methods do nothing before binding or after
     * unbind.
     */
    private var trackerServiceController: DeteXService.TrackerInterface? = null

    private val _switcher = MutableLiveData<Boolean>().apply {
        value = false
    }
    val switcher: LiveData<Boolean> = _switcher

    private val _interval = MutableLiveData<Int>().apply {
        value = 0
    }
    val interval: LiveData<Int> = _interval

    private val _deviceId = MutableLiveData<String>().apply {
        value = ""
    }
    val deviceId: LiveData<String> = _deviceId

    val engineInited = MutableLiveData<Boolean>()

    /**
     * Set to -2 while the connect-status subscription is active and to -1 otherwise.
     */
    private val _progressInit = MutableLiveData<Int>().apply {
        value = -1
    }
    val progressInit: LiveData<Int> = _progressInit

    override fun onCleared() {
        unbindAndStopServiceIfNeed()
        super.onCleared()
    }

    fun startInitEngine() {
        // firstStart is never reset, so a second call does not bind again, even after an unbind.
        if(firstStart) {
            firstStart = false
            startAndBindService()
        }
    }

    private val sConn = object : ServiceConnection {
        // Taken from bindService's return value rather than set only on connect, so onCleared can
        // still unbind before onServiceConnected runs.
        var bound = false
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            logger.debug("onServiceConnected")
            bound = true
            // The cast throws ClassCastException if the service returns any binder other than
            // DetexBinder.
            trackerServiceController = (binder as DeteXService.DetexBinder).trackerController
            initNavControllerBindings(trackerServiceController!!)
            initFinished()
        }

        override fun onServiceDisconnected(name: ComponentName) {
            logger.debug("onServiceDisconnected")
            onBindingUnbind()
        }

        // Shared teardown for a lost connection and an explicit unbind; clearing
        // compositeDisposable drops the stream subscriptions, and disposing connectStatus sets
        // progressInit back to -1 through doOnDispose.
        fun onBindingUnbind() {
            logger.debug("onBindingUnbind")
            bound = false
            engineInited.value = false
            compositeDisposable.clear()
            trackerServiceController = null
        }
    }

    private fun startAndBindService() {
        val intent = DeteXService.getStartIntent(app)
        // If bindService returns false, bound stays false and engineInited is never set.
        sConn.bound = app.bindService(intent, sConn, Context.BIND_AUTO_CREATE)
    }

    private var firstStart = true

    private fun unbindAndStopServiceIfNeed() {
        // bound is set once bindService succeeds, so a clear before the connection still unbinds.
        if(sConn.bound) {
            app.unbindService(sConn)
            sConn.onBindingUnbind()
        }
    }

    private fun initNavControllerBindings(controller: DeteXService.TrackerInterface) {
        // Error, completion and dispose all reset progress to -1.
        compositeDisposable.add(
            controller.connectStatus.observeOn(AndroidSchedulers.mainThread())
                .doOnError { _progressInit.value = -1 }
                .doOnComplete { _progressInit.value = -1 }
                .doOnDispose { _progressInit.value = -1 }
                .doOnSubscribe { _progressInit.value = -2 }
                .subscribe({
                    logger.debug("getConnectStatus: " + it.toString())
                }, {
                    logger.error("getConnectStatus: " + it.toString())
                })
        )
        compositeDisposable.add(
            controller.deviceId.observeOn(AndroidSchedulers.mainThread()).subscribe({
                logger.debug("getDeviceId: " + it.toString())
                _deviceId.value = it
            }, {
                logger.error("getDeviceId: " + it.toString())
            })
        )
        compositeDisposable.add(
            controller.updateIntervalSeconds.observeOn(AndroidSchedulers.mainThread()).subscribe({
                logger.debug("getUpdateInterval: " + it.toString())
                // The interval is narrowed with toInt here and widened back with toLong in
                // actionIntervalChanged.
                _interval.value = it.toInt()
            }, {
                logger.error("getUpdateInterval: " + it.toString())
            })
        )
        compositeDisposable.add(
            controller.switcherState.observeOn(AndroidSchedulers.mainThread()).subscribe({
                logger.debug("getSwitcherState: " + it.toString())
                _switcher.value = it
                // The state is also stored in MainPref.switchService; on error, both the LiveData
                // and the preference fall back to false.
                MainPref.switchService = it
            }, {
                logger.error("getSwitcherState: " + it.toString())
                _switcher.value = false
                MainPref.switchService = false
            })
        )
        compositeDisposable.add(
            controller.statistic.observeOn(AndroidSchedulers.mainThread()).subscribe({
                logger.debug("getStatistic: " + it.toString())
            }, {
                logger.error("getStatistic: " + it.toString())
            })
        )
    }

    private fun initFinished() {
        engineInited.value = true
    }

    fun actionTrackerSwitched(newValue: Boolean) {
        // This only requests a change; _switcher updates when switcherState emits. Example: the
        // switch shows false and the user sends true, so switchOn is called, and a second true
        // before the stream answers calls it again.
        if (newValue != _switcher.value) {
            if (newValue) {
                trackerServiceController?.switchOn()
            } else {
                trackerServiceController?.switchOff()
            }
        }
    }

    fun actionIntervalChanged(newValue: Int) {
        // A null current value always forwards. Example: current 30 and new 30 sends nothing,
        // while new 60 sends 60L.
        if ( _interval.value == null || newValue != _interval.value) {
            trackerServiceController?.setUpdateInterval(newValue.toLong())
        }
    }

    fun actionDeviceIdChanged(newValue: String) {
        if (newValue != _deviceId.value) {
            trackerServiceController?.setDeviceId(newValue)
        }
    }


    override fun createInject() {

    }
}
