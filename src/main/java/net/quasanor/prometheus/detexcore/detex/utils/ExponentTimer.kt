/*
 * Runs a task once per iterate() call, each time after a delay that grows by incrDelay until it
 * reaches maxDelay. A call schedules a run only after setTask has been called and any earlier run
 * has started. Nothing here reschedules on its own, so each further run needs another iterate
 * call.
 */
package net.quasanor.prometheus.detexcore.detex.utils

import java.util.Timer
import java.util.TimerTask

class ExponentTimer(val startDelay: Int, val incrDelay: Int, val maxDelay: Int) {
    private var timer = Timer()
    // Set by the timer's thread and read by the caller's.
    @Volatile
    private var iterateCompete = false
    private var currentDelay = startDelay
    private var mTask: (() -> Unit)? = null
    var isRunning = true

    fun setTask(task: () -> Unit) {
        iterateCompete = true

        mTask = task
    }

    fun cancel() {
        timer.cancel()
        isRunning = false
        iterateCompete = true
    }

    fun iterate() {
        // Drops calls made while a run is still pending, so at most one run is scheduled at a
        // time.
        if (!iterateCompete) {
            return
        }

        // With startDelay 1000, incrDelay 500 and maxDelay 2000, successive runs wait 1500, 2000,
        // 2000 ms, so even the first wait is already increased.
        currentDelay = if (currentDelay < maxDelay) {
            currentDelay + incrDelay
        } else {
            maxDelay
        }

        // A cancelled java.util.Timer cannot schedule again, so each run gets a new Timer.
        timer.cancel()
        timer = Timer()
        iterateCompete = false
        timer.schedule(object : TimerTask() {
            override fun run() {
                iterateCompete = true
                mTask?.invoke()
            }

        }, currentDelay.toLong())
    }
}
