/*
 * Shows the subscriber list and opens a voice-call dialog for a chosen user once the record-audio
 * permission is held. The view model is scoped to the host activity, so selection and call state
 * live as long as that activity. Dialog button callbacks become view model actions, and the
 * active-call LiveData is pushed back into whichever dialog is open. The dialog is dismissed and
 * released whenever the fragment pauses.
 */
package net.quasanor.prometheus.detex.ui.subscribers

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.databinding.FragmentUsersBinding
import net.quasanor.prometheus.detex.ui.LoginActivity
import net.quasanor.prometheus.detex.ui.adapters.UserAdapter
import net.quasanor.prometheus.detex.ui.base.BaseCtxFragment

import org.slf4j.LoggerFactory

class UserFragment : BaseCtxFragment<SubscribersViewModel>(), VoiceCallDialog.VoiceCallDialogListener {

    companion object {
        private val logger = LoggerFactory.getLogger(UserFragment::class.java.simpleName)

        @JvmStatic
        fun newInstance(): UserFragment {
            val args = Bundle()
            val fragment = UserFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var binding: FragmentUsersBinding
    private var voiceDialog: VoiceCallDialog? = null
    private val permissions = arrayOf(Manifest.permission.RECORD_AUDIO)
    private val REQUEST_RECORD_AUDIO_PERMISSION = 200

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = activity!!.application
        // The factory ignores aClass and always builds SubscribersViewModel; the provider calls it
        // only when the activity's store has no instance yet.
        viewModel = ViewModelProviders.of(activity!!, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(aClass: Class<T>): T {
                return SubscribersViewModel(app) as T
            }
        }).get(SubscribersViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Registered before inflation; the observer touches only voiceDialog, so it does not need
        // binding to exist.
        initVmBindings()
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_users, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val adapter = UserAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter

        // Selection opens the call dialog for the matching user and records that user as the call
        // target.
        adapter.voiceCallListener = (object : UserAdapter.OnSelectionChangeListener {
            override fun onSelectionChange(id: String) {
                // Without permission the request is fired and this tap is dropped; the user has to
                // select again after granting.
                if (!checkPermission()) return

                // A null list or an id with no match leaves the screen unchanged.
                val u = viewModel.dataUsers.value?.find { it.objectId == id }
                if (u != null) {
                    viewModel.actionSelectTargetUser(u)
                    val name = u.objectName
                    // Dismisses any earlier dialog first so that only one dialog is tracked and
                    // receives call updates.
                    voiceDialog?.dismiss()
                    voiceDialog = VoiceCallDialog(id, name)
                    voiceDialog?.show(childFragmentManager, "dialog")
                    logger.debug("Show call dialog")
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Clearing the reference makes later activeCall updates no-ops until a new selection opens
        // another dialog.
        voiceDialog?.dismiss()
        voiceDialog = null
    }

    private fun initVmBindings() {
        viewModel.activeCall.observe(viewLifecycleOwner, Observer { call ->
            val isRxOnTarget = (call?.objectId == viewModel.targetUser.value?.objectId)
            voiceDialog?.setActiveCall(call, isRxOnTarget)
        })
    }

    override fun onDialogStartRecord(dialog: DialogFragment) {
        viewModel.actionStartCall()
    }

    override fun onDialogStopRecord(dialog: DialogFragment) {
        viewModel.actionStopCall()
    }

    /**
     * Cancelling ends any call and clears the target, so the next selection starts fresh.
     */
    override fun onDialogCancelClick(dialog: DialogFragment) {
        viewModel.actionStopCall()
        viewModel.actionSelectTargetUser(null)
    }

    private fun checkPermission(): Boolean =
        when (ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECORD_AUDIO)) {
            PackageManager.PERMISSION_GRANTED -> true
            else -> {
                // The answer arrives in onRequestPermissionsResult under code 200.
                requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION)
                false
            }
        }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Result arrays are empty when the request was interrupted
            val index = permissions.indexOf(Manifest.permission.RECORD_AUDIO)
            val permissionToRecordAccepted = index >= 0 && index < grantResults.size &&
                    grantResults[index] == PackageManager.PERMISSION_GRANTED
            if (!permissionToRecordAccepted) {
                showMessage("RECORD_AUDIO permission required")
            } else {
                // Only an explicit grant reaches the view model; a refusal just shows the message.
                viewModel.actionPermissionGranted()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun startLogin() {
        val loginActivityIntent = Intent(context, LoginActivity::class.java)
        // NO_HISTORY keeps the login screen out of the back stack, and finishing the host activity
        // stops Back from returning here.
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(loginActivityIntent)
        activity?.finish()
    }
}
