/*
 * Reports app-level foreground and background changes to App.LifecycleCallback, each change once,
 * through one shared flag. The first activity resume while the flag is false reports foreground. A
 * TRIM_MEMORY_UI_HIDDEN trim clears the flag and reports background. Both halves work only if the
 * instance receives both the activity callbacks and the component callbacks.
 */
package net.quasanor.prometheus.detex.ui

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import net.quasanor.prometheus.detex.App

/**
 * Reports the app coming to the foreground (an activity comes up while the app was in the
 * background) and going to the background (the UI is hidden).
 */
class AppLifecycleHandler(private val lifecycleCallback: App.LifecycleCallback) :
    Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Starts false so the first resume after launch reports foreground.
     */
    private var appInForeground = false

    override fun onActivityResumed(activity: Activity) {
        // Resumes while already in the foreground, such as moving between activities, report
        // nothing.
        if (!appInForeground) {
            appInForeground = true
            lifecycleCallback.onAppForegrounded()
        }
    }

    override fun onTrimMemory(level: Int) {
        // Other trim levels leave the flag alone.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            appInForeground = false
            lifecycleCallback.onAppBackgrounded()
        }
    }

    /**
     * The remaining callbacks are required by the two interfaces and do nothing.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onConfigurationChanged(newConfig: Configuration) {}
    override fun onLowMemory() {}
}
