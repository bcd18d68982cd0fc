/*
 * Holds the sign-in form state and drives login through a bound DeteXService. The first
 * startInitEngine call binds the service. When the service connects, the view model subscribes to
 * its connect-status and error streams and marks initialisation done. actionAttemptLogin checks
 * the trimmed fields and passes them to the service, whose status events clear the request flag
 * and emit NAVIGATE_MAIN on LOGIN_COMPETE. The progress value combines the init state with the
 * request flag, and onCleared unbinds the service.
 */
package net.quasanor.prometheus.detex.ui.login

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData

import io.reactivex.android.schedulers.AndroidSchedulers

import net.quasanor.prometheus.detex.BuildConfig
import net.quasanor.prometheus.detex.SingleLiveData
import net.quasanor.prometheus.detex.ui.base.BaseCtxViewModel
import net.quasanor.prometheus.detexcore.DeteXService
import net.quasanor.prometheus.detexcore.DeteXService.CommunicationInterface
import net.quasanor.prometheus.detexcore.DeteXService.ConnectStatus

class SignInViewModel(val app: Application) : BaseCtxViewModel(app) {

    companion object {
        const val NAVIGATE_MAIN = 2
    }

    private var voiceServiceController: CommunicationInterface? = null

    private val _controlsEnabled = MutableLiveData<Boolean>().apply { value = false }
    val controlsEnabled: LiveData<Boolean> = _controlsEnabled

    val login = MutableLiveData<String>().apply { value = "" }
    val password = MutableLiveData<String>().apply { value = "" }
    val dns = MutableLiveData<String>().apply { value = "" }

    val navigation = SingleLiveData<Int>()

    /**
     * -2 means the service has not connected yet; initFinished sets it to -1.
     */
    private val _progressInit = MutableLiveData<Int>().apply { value = -2 }
    val progressInit: LiveData<Int> = _progressInit

    /**
     * Recomputed whenever either source changes, so progress stays shown until both init and any
     * pending request are over.
     */
    private val mProgress = MediatorLiveData<Boolean>()
    val progress: LiveData<Boolean> = mProgress


    init {
        mProgress.addSource(requestInProgress) { checkProgressVisible() }
        mProgress.addSource(progressInit) { checkProgressVisible() }
        if (BuildConfig.DEBUG_CREDENTIALS) {
            login.setValue("test_user")
            password.setValue("<debug-password>")
        }
        dns.value = "server.example:10050"
    }

    private fun checkProgressVisible() {
        // Example: after connection progressInit is -1, so progress is true only while
        // requestInProgress is true.
        mProgress.setValue(requestInProgress.value == true || progressInit.value == -2)
    }


    fun startInitEngine() {
        // Binding happens once per view model, even though the fragment calls this on every view
        // creation.
        if (firstStart) {
            firstStart = false
            bindToService()
        }
    }

    override fun createInject() {

    }

    private var firstStart = true

    private fun bindToService() {
        val i = DeteXService.getStartIntent(app)
        // Records whether bindService accepted the request, so unbindServiceIfNeed only unbinds a
        // binding that was made.
        sConn.bound = app.bindService(i, sConn, Context.BIND_AUTO_CREATE)
    }

    private fun unbindServiceIfNeed() {
        if (sConn.bound) {
            app.unbindService(sConn)
            // Cleanup runs here directly because onServiceDisconnected is not called for an
            // explicit unbind.
            sConn.onBindingUnbind()
        }
    }

    private val sConn = object : ServiceConnection {

        var bound = false

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            bound = true
            // The cast works only if the service hands back a DetexBinder in this process.
            val s = service as DeteXService.DetexBinder
            voiceServiceController = s.voiceCallController

            voiceServiceController!!.let {
                initNavControllerBindings(it)
                initFinished()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            onBindingUnbind()
        }

        fun onBindingUnbind() {
            bound = false
            // Dropping the subscriptions stops service events from reaching this view model after
            // the link is gone.
            compositeDisposable.clear()
            voiceServiceController = null
        }
    }

    private fun initNavControllerBindings(ci: CommunicationInterface) {
        // Every status ends the pending request, while only LOGIN_COMPETE triggers navigation.
        ci.connectStatus.observeOn(AndroidSchedulers.mainThread()).subscribe({ status: ConnectStatus ->
            requestInProgress.value = false
            status.let {
                when (status) {
                    ConnectStatus.LOGIN_COMPETE -> {
                        navigation.value = NAVIGATE_MAIN
                    }
                    else -> {
                    }
                }
            }
        }, { e -> errorEvent.value = e; requestInProgress.value = false }).let { compositeDisposable.add(it) }

        // Null errors are skipped; a failure of the stream itself is reported the same way as an
        // emitted error.
        ci.errorObservable.observeOn(AndroidSchedulers.mainThread()).subscribe({ e: Throwable? ->
            e?.let {
                errorEvent.value = it
                requestInProgress.value = false
            }
        }, { e ->
            errorEvent.value = e
            requestInProgress.value = false
        }).let { compositeDisposable.add(it) }
    }


    private fun initFinished() {
        _progressInit.value = -1
    }

    fun actionAttemptLogin() {
        val l = login.value?.trim()
        val p = password.value?.trim()
        val s = dns.value?.trim()
        // Example: a login of three spaces trims to an empty string and raises the empty-fields
        // error instead of a login call.
        if (l.isNullOrEmpty() || p.isNullOrEmpty() || s.isNullOrEmpty()) {
            errorEvent.value = Throwable("Fields can't be empty")
        } else {
            // With no connected service, the login call is skipped and no progress shows.
            requestInProgress.value = voiceServiceController != null
            voiceServiceController?.login(l, p, s)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Unbinding here keeps the service connection from outliving the view model.
        unbindServiceIfNeed()
    }

}
