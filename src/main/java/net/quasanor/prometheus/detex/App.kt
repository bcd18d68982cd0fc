/*
 * Sets up process-wide services when the application starts. It loads Kotpref preferences and
 * configures logback to write every log event both to daily rolling files and to logcat. It starts
 * DeteXService with a flag whenever AppLifecycleHandler reports the app moving to the foreground
 * or background, and creates the notification channel on Android O and later. It also registers a
 * receiver for user-present and incoming-call broadcasts. Kotpref.init must run before anything
 * reads a KotprefModel such as MainPref, so it comes first in onCreate.
 */
package net.quasanor.prometheus.detex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.multidex.MultiDexApplication
import ch.qos.logback.classic.Level
import ch.qos.logback.classic.LoggerContext
import ch.qos.logback.classic.android.LogcatAppender
import ch.qos.logback.classic.encoder.PatternLayoutEncoder
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.rolling.RollingFileAppender
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy
import com.chibatching.kotpref.Kotpref
import net.quasanor.prometheus.detex.broadcasts.IncomingCallReceiver
import net.quasanor.prometheus.detex.ui.AppLifecycleHandler
import net.quasanor.prometheus.detexcore.DeteXService
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class App : MultiDexApplication() {
    /**
     * This receiver is held for the whole application lifetime and registered on the application
     * context in registerUserPresentListener.
     */
    internal var buttonListener = IncomingCallReceiver()

    /**
     * observeBackground implements this anonymously, and AppLifecycleHandler calls it when the app
     * changes state.
     */
    interface LifecycleCallback {
        fun onAppForegrounded()
        fun onAppBackgrounded()
    }

    override fun onCreate() {
        super.onCreate()

        Kotpref.init(baseContext)

        initLoggerSystem()
        observeBackground()
        initChannel()
        registerUserPresentListener()
    }

    private fun initLoggerSystem() {
        val lc = LoggerFactory.getILoggerFactory() as LoggerContext
        // Resetting drops any configuration logback set up by default, so only the two appenders
        // added below receive events.
        lc.reset()

        val encoderFell = PatternLayoutEncoder()
        encoderFell.context = lc
        encoderFell.pattern = "%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n"
        encoderFell.start()

        val rollingFileAppender = RollingFileAppender<ILoggingEvent>()
        rollingFileAppender.context = lc

        // When external storage is mounted, logs go to the app's external files directory;
        // otherwise they go to internal filesDir. Either way there is one file per day, named by
        // the yyyy-MM-dd pattern.
        val sdCard = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
        val rollingPolicy = TimeBasedRollingPolicy<ILoggingEvent>()
        if (sdCard)
            rollingPolicy.fileNamePattern = getExternalFilesDir(null)?.path + "/%d{yyyy-MM-dd}.log"
        else
            rollingPolicy.fileNamePattern = filesDir.path + "/%d{yyyy-MM-dd}.log"
        // With a daily pattern, maxHistory of 5 keeps five days of files. Clean-on-start deletes
        // older files at startup, not only at rollover.
        rollingPolicy.maxHistory = 5
        rollingPolicy.isCleanHistoryOnStart = true
        rollingPolicy.setParent(rollingFileAppender)  // parent and context required!
        rollingPolicy.context = lc
        // The policy is started before it is attached and before the appender starts, because the
        // appender takes its active file name from the policy.
        rollingPolicy.start()
        rollingFileAppender.rollingPolicy = rollingPolicy
        rollingFileAppender.encoder = encoderFell
        rollingFileAppender.start()

        val encoderLogcat = PatternLayoutEncoder()
        encoderLogcat.context = lc
        // Logcat lines carry only the thread and message, because logcat records the time and
        // level itself.
        encoderLogcat.pattern = "[%thread] %msg%n"
        encoderLogcat.start()

        val logcatAppender = LogcatAppender()
        logcatAppender.context = lc
        logcatAppender.encoder = encoderLogcat
        logcatAppender.start()

        // setup the root Logger
        val rootLogger = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME) as ch.qos.logback.classic.Logger
        // "ALL" resolves to the lowest threshold, so events of every level reach both the file
        // appender and the logcat appender.
        rootLogger.level = Level.toLevel("ALL")
        rootLogger.addAppender(rollingFileAppender)
        rootLogger.addAppender(logcatAppender)
    }

    private fun observeBackground() {
        // The same handler is registered both for activity lifecycle callbacks and for component
        // callbacks, and it calls the two methods below on state changes.
        val lifecycleCallback = AppLifecycleHandler(object : LifecycleCallback {
            override fun onAppForegrounded() {
                Log.d("MainApp", "App in foreground")
                notifyServiceAppForeground()
            }

            override fun onAppBackgrounded() {
                Log.d("MainApp", "App in background")
                notifyServiceAppBackground()
            }
        })
        this.registerActivityLifecycleCallbacks(lifecycleCallback)
        this.registerComponentCallbacks(lifecycleCallback)
    }

    /**
     * The service tells foreground from background notices by which boolean extra is set. From O
     * onward, startForegroundService is needed to start a service while the app may be in the
     * background, and the service is then expected to call startForeground.
     */
    private fun notifyServiceAppForeground() {
        val intent = Intent(applicationContext, DeteXService::class.java).putExtra(DeteXService.FLAG_APP_FOREGOUND, true)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            applicationContext.startService(intent)
        } else {
            applicationContext.startForegroundService(intent)
        }
    }

    /**
     * This mirrors notifyServiceAppForeground and differs only in the extra, so both intents reach
     * the same service through the same start path.
     */
    private fun notifyServiceAppBackground() {
        val intent = Intent(applicationContext, DeteXService::class.java).putExtra(DeteXService.FLAG_APP_BACKGOUND, true)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            applicationContext.startService(intent)
        } else {
            applicationContext.startForegroundService(intent)
        }
    }

    private fun registerUserPresentListener() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        // This custom action and ACTION_USER_PRESENT are both delivered to buttonListener through
        // this single filter.
        intentFilter.addAction("net.quasanor.prometheus.detexcore.incomingCall")
        applicationContext.registerReceiver(buttonListener, intentFilter)
    }

    private fun initChannel() {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from O, so on older versions nothing is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = applicationContext.getString(R.string.notification_channel_name)
            val channelDescription = applicationContext.getString(R.string.notification_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(KEY_NOTIFICATION_CHANNEL_ID, channelName, importance)
            mChannel.description = channelDescription
            // Public visibility lets notifications on this channel show their full content on the
            // lock screen.
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    companion object {
        var USER_LIST_VISIBLE = false
        const val KEY_NOTIFICATION_CHANNEL_ID = "incoming_call_id"
    }
}
