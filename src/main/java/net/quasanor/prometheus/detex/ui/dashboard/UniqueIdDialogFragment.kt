/*
 * Builds the dialog for editing the unique id. It inflates tracker_id_dialog, prefills the
 * uniqueId field and returns a non-cancelable AlertDialog. Its OK button passes the trimmed text
 * to the listener. The caller shows the returned Dialog itself.
 */
package net.quasanor.prometheus.detex.ui.dashboard

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper

import net.quasanor.prometheus.detex.R

class UniqueIdDialogFragment {

    interface OnChangeUniqueIdListener {
        fun onChangeUniqueId(uniqueId: String)
    }

    companion object {
        fun newInstance(context: Context, uniqueId: String, mListener: OnChangeUniqueIdListener): Dialog {
            val inflater = LayoutInflater.from(context)
            val dialogView = inflater.inflate(R.layout.tracker_id_dialog, null)

            val editText = dialogView.findViewById(R.id.uniqueId) as EditText
            editText.setText(uniqueId)

            val builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.AppTheme_Dialog))
            builder.setTitle(R.string.tracker_id_settings)
                .setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ ->  }

            val alertDialog = builder.create()
            // Stops the handler from being installed again each time the dialog is shown.
            var ready = false
            // Replace the positive button's click handler so the dialog stays open on empty input
            alertDialog.setOnShowListener {
                if (!ready) {
                    val dialog = it as AlertDialog
                    val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    positive.setOnClickListener { _ ->
                        if (editText.text != null && !TextUtils.isEmpty(editText.text.trim())) {
                            mListener.onChangeUniqueId(editText.text.trim().toString())
                            dialog.dismiss()
                        }
                    }
                    ready = true
                }
            }

            return alertDialog
        }
    }

}
