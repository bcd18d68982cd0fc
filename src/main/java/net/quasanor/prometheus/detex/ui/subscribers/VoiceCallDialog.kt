/*
 * Shows a push-to-talk dialog for one user. It reports presses and releases of the record button
 * to a listener, taken from the parent fragment or else the hosting activity, and recolors the
 * button and icon from ActiveCall updates passed to setActiveCall. When a call is pressed, an
 * RxJava ticker refreshes an elapsed-time label each second on the main thread. Stopping,
 * finishing, clearing or dismissing disposes the ticker and hides the label. Views and colors are
 * only bound in initView, which runs from onCreateDialog, so setActiveCall before that only
 * touches null views.
 */
package net.quasanor.prometheus.detex.ui.subscribers

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall

class VoiceCallDialog(private val userId: String, private val userName: String) : DialogFragment() {

    /* The activity that creates an instance of this dialog fragment
       must implement this interface in order to receive event callbacks. */
    interface VoiceCallDialogListener {
        fun onDialogStartRecord(dialog: DialogFragment)
        fun onDialogStopRecord(dialog: DialogFragment)
        fun onDialogCancelClick(dialog: DialogFragment)
    }

    // Use this instance of the interface to deliver action events
    var mListener: VoiceCallDialogListener? = null

    private var recordTimerText: AppCompatTextView? = null
    private var recordButton: AppCompatButton? = null
    private var userNameText: AppCompatTextView? = null
    private var recordImage: AppCompatImageView? = null

    /**
     * Start of the running call in epoch seconds, since the ticker subtracts it from
     * currentTimeMillis / 1000; null while no timer runs.
     */
    private var startTime: Long? = null
    /**
     * Starts out already disposed, so the first dispose or isDisposed check has a real object to
     * act on before any ticker exists.
     */
    private var timerSubscription: Disposable = Disposables.disposed()
    private var baseTimerTemplate: String = "%s"
    /**
     * Resolved colors from resources, all zero until initView sets them.
     */
    private var voiceCallActive: Int = 0
    private var voiceCallInactive: Int = 0
    private var voiceCallDisable: Int = 0
    private var voiceCallBusy: Int = 0
    private var voicePPTActive: Int = 0
    private var voicePPTInactive: Int = 0
    private var voicePPTDisable: Int = 0
    private var voicePPTBusy: Int = 0

    // Override the Fragment.onAttach() method to instantiate the VoiceCallDialogListener
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the VoiceCallDialogListener so we can send events to the host
            mListener = if (parentFragment is VoiceCallDialogListener) {
                // A parent fragment that implements the interface takes precedence over the
                // activity.
                parentFragment as VoiceCallDialogListener
            } else {
                // A host that implements neither fails this cast, and the catch rethrows it with a
                // message naming the host.
                activity as VoiceCallDialogListener
            }
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException((activity.toString() + " must implement NoticeDialogListener"))
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so callbacks fired after detach, such as from onDismiss, reach no stale host.
        mListener = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Get the layout inflater
        val inflater = activity!!.layoutInflater

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        val customView = inflater.inflate(R.layout.dialog_voice_call, null)
        // Binds views and resolves colors before the builder wraps the view; the dialog has no
        // builder buttons, only the inflated layout.
        initView(customView)
        // Use the Builder class for convenient dialog construction
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setView(customView)

        val dialog = builder.create()
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The ticker holds the dialog's views, so it ends with the dialog.
        stopTimer()
        // Runs after the timer is stopped, so the listener sees a dialog with no ticker running;
        // this fires for the cancel button and for any other dismissal.
        mListener?.onDialogCancelClick(this@VoiceCallDialog)
    }

    private fun initView(customView: View) {
        recordButton = customView.findViewById(R.id.dialog_button)
        recordImage = customView.findViewById<AppCompatImageView>(R.id.imageView)
        recordTimerText = customView.findViewById<AppCompatTextView>(R.id.timerView)
        userNameText = customView.findViewById<AppCompatTextView>(R.id.userNameView)
        userNameText?.text = userName

        // Each touch paints the button with voiceCallBusy, which holds the value resolved at the
        // end of this method because the lambda reads the field at touch time.
        recordButton?.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    recordButton?.setBackgroundColor(voiceCallBusy)
                    mListener?.onDialogStartRecord(this@VoiceCallDialog)
                }

                // ACTION_CANCEL is treated as a release so the listener always gets a stop after a
                // start, even when the gesture is taken away.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    recordButton?.setBackgroundColor(voiceCallBusy)
                    mListener?.onDialogStopRecord(this@VoiceCallDialog)
                }
                else -> {
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            false
        }
        customView.findViewById<View>(R.id.action_cancel).setOnClickListener {
            dismiss()
        }

        voiceCallActive = ContextCompat.getColor(context!!, R.color.voiceCallActive)
        voiceCallInactive = ContextCompat.getColor(context!!, R.color.voiceCallInactive)
        voiceCallDisable = ContextCompat.getColor(context!!, R.color.voiceCallDisable)
        voiceCallBusy = ContextCompat.getColor(context!!, R.color.voiceCallBusy)

        voicePPTActive = ContextCompat.getColor(context!!, R.color.voiceCallButtonActive)
        voicePPTInactive = ContextCompat.getColor(context!!, R.color.voiceCallButtonInactive)
        voicePPTDisable = ContextCompat.getColor(context!!, R.color.voiceCallButtonDisable)
        voicePPTBusy = ContextCompat.getColor(context!!, R.color.voiceCallButtonBusy)
    }

    fun setActiveCall(data: ActiveCall?, sameUser: Boolean) {
        if (data != null) {
            if (sameUser) {
                // Any state not matched below keeps both colors at voiceCallInactive and leaves
                // the timer as it is.
                var voiceCallColor = voiceCallInactive
                var voiceButtonColor: Int = voiceCallInactive

                when (data.state) {
                    ActiveCall.CallState.STATE_DEFAULT -> {
                        voiceCallColor = voiceCallInactive
                        voiceButtonColor = voicePPTInactive
                        stopTimer()
                    }
                    ActiveCall.CallState.STATE_PRESSED -> {
                        // Restarts the ticker from the call's sample time on every pressed update,
                        // replacing any earlier ticker.
                        startTimer(data.sampleTime)
                        // Only a transmitting call gets the active colors; a pressed call of
                        // another type is shown with the disabled colors.
                        if (data.callType == ActiveCall.CallTypes.STATE_TX) {
                            voiceCallColor = voiceCallActive
                            voiceButtonColor = voicePPTActive
                        } else {
                            voiceCallColor = voiceCallDisable
                            voiceButtonColor = voicePPTDisable
                        }
                    }
                    ActiveCall.CallState.STATE_RELEASED -> {
                        voiceCallColor = voiceCallBusy
                        voiceButtonColor = voicePPTBusy
                        stopTimer()
                    }
                    ActiveCall.CallState.STATE_FINISHED -> {
                        voiceCallColor = voiceCallInactive
                        voiceButtonColor = voicePPTInactive
                        stopTimer()
                    }
                    else -> {}
                }
                recordButton?.setBackgroundColor(voiceButtonColor)
                recordImage?.supportImageTintList = ColorStateList.valueOf(voiceCallColor)
                recordButton?.isEnabled = true
            } else {
                // Another user's call disables the button but leaves any running timer untouched.
                recordButton?.isEnabled = false
                recordImage?.supportImageTintList = ColorStateList.valueOf(voiceCallDisable)
            }
        } else {
            // No call at all clears the timer and re-enables the button without changing its
            // background.
            stopTimer()
            recordImage?.supportImageTintList = ColorStateList.valueOf(voiceCallInactive)
            recordButton?.isEnabled = true
        }
    }

    private fun startTimer(time: Long) {
        startTime = time
        // Must follow the assignment, because the update task checks startTime to decide between
        // ticking and showing 00:00.
        startTimerUpdateTask()
    }

    private fun stopTimer() {
        stopTimerUpdateTask()
        // Cleared after the ticker is disposed, so no tick reads the null start time.
        startTime = null
    }

    private fun startTimerUpdateTask() {
        // Disposing first keeps a restart from leaving two tickers writing the same label.
        timerSubscription.dispose()
        recordTimerText?.visibility = View.VISIBLE
        if (startTime != null) {
            // startWith(0L) makes the first update run at once instead of after one second;
            // observeOn moves the label writes to the main thread.
            timerSubscription = Observable.interval(1, TimeUnit.SECONDS)
                .startWith(0L)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ count ->
                    val interval = (System.currentTimeMillis() / 1000) - (startTime ?: 0L)
                    // A start time at or after the current second leaves the label unchanged.
                    if (interval > 0) {
                        // For example, a start time 125 seconds in the past gives interval 125 and
                        // the text 02:05.
                        val strInterval: String = context.timeFormat(interval)
                        recordTimerText?.let {
                            it.text = String.format(baseTimerTemplate, strInterval)
                        }
                    }
                }, {
                    // Errors while updating the timer are ignored
                })
        } else {
            // Without a start time the label is shown at 00:00 and no ticker is started.
            recordTimerText?.let {
                it.text = String.format(baseTimerTemplate, "00:00")
            }
        }
    }

    private fun stopTimerUpdateTask() {
        if (!timerSubscription.isDisposed) {
            timerSubscription.dispose()
        }
        recordTimerText?.let {
            it.text = String.format(baseTimerTemplate, "00:00")
        }
        // Text is reset before hiding so the next start never flashes the old elapsed time.
        recordTimerText?.visibility = View.GONE
    }

    private fun Context?.timeFormat(timeLimit: Long): String {
        // Splits seconds into fields: 3725 gives h = 1, m = 2 and s = 5, formatted as 01:02:05;
        // under an hour the hours are dropped, so 125 gives 02:05.
        val h = timeLimit / 3600
        val m = ((timeLimit - h * 3600) / 60).toInt()
        val s = (timeLimit - h * 3600 - m * 60).toInt()
        return if (h > 0) {
            String.format("%1\$02d:%2\$02d:%3\$02d", h, m, s)
        } else {
            String.format("%1\$02d:%2\$02d", m, s)
        }
    }
}
