/*
 * Shows a list of groups and runs push-to-talk voice calls to the one the user taps. A tap first
 * checks the audio recording permission. It then looks the id up in the view model's group list,
 * marks that group as the call target and opens a VoiceCallDialog. The dialog's record, stop and
 * cancel callbacks are forwarded back to the view model. A LiveData observer on the active call
 * keeps the open dialog told whether that call belongs to the chosen target.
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
import net.quasanor.prometheus.detex.databinding.FragmentGroupsBinding
import net.quasanor.prometheus.detex.ui.LoginActivity
import net.quasanor.prometheus.detex.ui.adapters.UserAdapter
import net.quasanor.prometheus.detex.ui.base.BaseCtxFragment
import net.quasanor.prometheus.detexcore.detex.entity.ActiveCall

import org.slf4j.LoggerFactory

class GroupFragment : BaseCtxFragment<SubscribersViewModel>(),
    VoiceCallDialog.VoiceCallDialogListener {

    private lateinit var binding: FragmentGroupsBinding
    private var voiceDialog: VoiceCallDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val app = requireActivity().application

        // The view model is scoped to the activity, not the fragment, so the same instance
        // survives fragment recreation. The factory builds it with the Application.
        viewModel = (ViewModelProviders.of(requireActivity(), object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return SubscribersViewModel(app) as T
            }
        }).get(SubscribersViewModel::class.java))

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Observation is tied to viewLifecycleOwner, so it stops when this fragment's view is
        // destroyed.
        initVmBindings()
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_groups, container, false)
        // Lets LiveData used in the layout's binding expressions refresh the views automatically.
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = UserAdapter()
        val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler)
        recyclerView.adapter = adapter
        adapter.voiceCallListener = (object : UserAdapter.OnSelectionChangeListener {
            override fun onSelectionChange(id: String) {
                // When permission is missing, the request is sent and this tap is dropped, so the
                // user has to tap again once access is granted.
                if (!checkPermission()) return
                val fleetUser = viewModel.dataGroups.value?.firstOrNull {
                    it.objectId == id
                }
                // An id with no match in the group list leaves the target and dialog untouched.
                fleetUser?.let { user ->
                    viewModel.actionSelectTargetGroup(user)
                    val userName = user.objectName
                    // Closing any earlier dialog keeps at most one call dialog open and
                    // referenced.
                    voiceDialog?.dismiss()
                    voiceDialog = VoiceCallDialog(id, userName)
                    voiceDialog?.show(childFragmentManager, "dialog")
                    logger.debug("Show call dialog")
                }
            }
        })
    }

    override fun onPause() {
        super.onPause()
        voiceDialog?.dismiss()
        // Clearing the reference stops the observer from updating a dismissed dialog.
        voiceDialog = null
    }

    private fun initVmBindings() {
        viewModel.activeCall.observe(viewLifecycleOwner, object : Observer<ActiveCall?> {
            override fun onChanged(t: ActiveCall?) {
                // Compares object ids only. If there is no call and no target, null == null makes
                // this true.
                val isCallActiveForTarget =
                    t?.objectId == viewModel.targetGroup.value?.objectId
                voiceDialog?.setActiveCall(t, isCallActiveForTarget)
            }
        })

    }

    override fun onDialogStartRecord(dialog: DialogFragment) {
        viewModel.actionStartCall()
    }

    override fun onDialogStopRecord(dialog: DialogFragment) {
        viewModel.actionStopCall()
    }

    /**
     * Cancelling both ends any call and clears the target, so later call updates match no group.
     */
    override fun onDialogCancelClick(dialog: DialogFragment) {
        viewModel.actionStopCall()
        viewModel.actionSelectTargetGroup(null)
    }

    private val permissions =
        arrayOf(Manifest.permission.RECORD_AUDIO)
    private val REQUEST_RECORD_AUDIO_PERMISSION = 200

    /**
     * Returns false right after asking for permission, because the answer arrives later in
     * onRequestPermissionsResult.
     */
    private fun checkPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(requireContext(), permissions[0])
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            requestPermissions(permissions, REQUEST_RECORD_AUDIO_PERMISSION)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            // Results are empty when the request was interrupted
            val res = grantResults.getOrNull(permissions.indexOf(Manifest.permission.RECORD_AUDIO))
            if (res != PackageManager.PERMISSION_GRANTED) {
                showMessage("RECORD_AUDIO permission required")
            } else {
                viewModel.actionPermissionGranted()
            }
        } else {
            // Request codes other than 200 are left to the base implementation.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun startLogin() {
        val loginIntent = Intent(context, LoginActivity::class.java)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(loginIntent)
        activity?.finish()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(GroupFragment::class.java.simpleName)

        @JvmStatic
        fun newInstance(): GroupFragment {
            // The arguments bundle is empty. The fragment needs no parameters.
            val args = Bundle()
            val fragment = GroupFragment().apply { arguments = args }
            return fragment
        }
    }

}
