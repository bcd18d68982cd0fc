/*
 * Shows a splash screen while binding to DeteXService, then picks the next screen from the
 * service's connection status. onStart binds once, and onServiceConnected takes the binder's
 * controller and subscribes to connectStatus on the main thread. The first status opens
 * MainActivity when login is complete, or LoginActivity otherwise, and finishes the splash. onStop
 * unbinds, clears the controller, disposes the subscription and resets firstStart.
 */
package net.quasanor.prometheus.detex.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import net.quasanor.prometheus.detexcore.DeteXService

class SplashScreen : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        startInitEngine()
    }

    override fun onStop() {
        super.onStop()
        stopInitEngine()
    }

    /**
     * Bind to the service on first start
     */
    private fun startInitEngine() {
        // Binding happens once until onStop unbinds; a later onStart then binds again.
        if (firstStart) {
            firstStart = false
            bindToService()
        }
    }

    private fun stopInitEngine() {
        unbindAndStopServiceIfNeed()
    }

    /**
     * Bind to DeteXService
     */
    private fun bindToService() {
        // Bound from here on, so a stop before the connection arrives still unbinds.
        sConn.bound = bindService(DeteXService.getBindIntent(application), sConn, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbind from DeteXService if bound
     */
    private fun unbindAndStopServiceIfNeed() {
        // Does nothing when bindService returned false, since there is no binding to release.
        if (sConn.bound) {
            unbindService(sConn)
            sConn.onBindingUnbind()
            // Disposing stops status events that arrive after stop from launching another
            // activity.
            stateDisposable.dispose()
            firstStart = true
        }
    }

    private var voiceServiceController: DeteXService.CommunicationInterface? = null
    private var stateDisposable: Disposable = Disposables.disposed()
    /**
     * Connection Object
     */
    private val sConn = object : ServiceConnection {
        var bound = false

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            bound = true
            // The binder is cast to DetexBinder, so a binder of any other type throws here.
            voiceServiceController = (binder as DeteXService.DetexBinder).voiceCallController
            initFinished(voiceServiceController!!)
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // A lost connection clears the same fields as an explicit unbind, but leaves
            // firstStart and the subscription as they are.
            onBindingUnbind()
        }

        /**
         * Called when onServiceDisconnected and unbindService happen.
         */
        fun onBindingUnbind() {
            bound = false
            voiceServiceController = null
        }
    }
    private var firstStart = true

    private fun initFinished(controller: DeteXService.CommunicationInterface) {
        Log.d("SplashScreen", "bindToServiceObservers")
        stateDisposable = controller.connectStatus
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ state: DeteXService.ConnectStatus ->
                Log.d("SplashScreen", "ConnectStatus:" + state.name)
                // Any status other than LOGIN_COMPETE, and any error from the stream, leads to the
                // login screen.
                when (state) {
                    DeteXService.ConnectStatus.LOGIN_COMPETE -> startMainActivity()
                    else -> startLoginActivity()
                }
            }) {
                startLoginActivity()
            }
    }

    private fun startLoginActivity() {
        val intent = Intent(this@SplashScreen, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent)
        // Finishing removes the splash from the back stack, so pressing back does not return to
        // it.
        this.finish()
    }

    private fun startMainActivity() {
        val intent = Intent(this@SplashScreen, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent)
        this.finish()
    }
}
