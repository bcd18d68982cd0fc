/*
 * Dashboard screen that wires a tracker switch, an interval spinner and a device-id text to a
 * DashboardViewModel. Each widget sends user actions to an action method of the view model and
 * observes a LiveData to update itself. onViewCreated starts the engine before any of this wiring.
 * Turning the switch on first needs fine location permission, which is requested when it is
 * missing. The device id is edited in a dialog that reports back through onChangeUniqueId.
 */
package net.quasanor.prometheus.detex.ui.dashboard

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import kotlinx.android.synthetic.main.fragment_dashboard.view.*
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.databinding.FragmentDashboardBinding
import net.quasanor.prometheus.detex.ui.base.BaseCtxFragment

class DashboardFragment : BaseCtxFragment<DashboardViewModel>(), UniqueIdDialogFragment.OnChangeUniqueIdListener {

    private lateinit var binding: FragmentDashboardBinding

    /**
     * Built on the first tap and then reused; onPause clears it so the next tap builds one seeded
     * with the id shown then.
     */
    private var settingIdDialog: Dialog? = null

    private val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION)

    private val REQUEST_LOCATION_PERMISSION = 201

    //----------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = activity!!.application
        // The factory ignores aClass and always builds a DashboardViewModel. It is keyed on the
        // activity, so the instance outlives a recreated fragment and is shared with the
        // activity's other fragments.
        viewModel = ViewModelProviders.of(activity!!, object : ViewModelProvider.Factory {
            override fun <T : ViewModel?> create(aClass: Class<T>): T {
                return DashboardViewModel(app) as T
            }
        }).get(DashboardViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_dashboard, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.startInitEngine()

        initSwitcherView()

        initIntervalSpinner()

        initDeviceIdView()
    }

    private fun initIntervalSpinner() {

        // init spinner
        val spinnerStrings = resources.getStringArray(R.array.intervals_strings)
        // Must match intervals_strings in length and order, since one spinner position indexes
        // both arrays.
        val intervalVals = resources.getIntArray(R.array.intervals_values)

        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerStrings)
        requireView().interval_spinner.adapter = adapter

        requireView().interval_spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val interval = intervalVals[position]
                viewModel.actionIntervalChanged(interval)
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        viewModel.interval.observe(viewLifecycleOwner, Observer {
            // Selects the first position whose value equals the observed interval; a null or
            // unmatched value leaves the selection as it is. Changing the selection can fire
            // onItemSelected, which sends the same interval back to the view model.
            for (i in 0 until intervalVals.size) {
                val interval = intervalVals[i]
                if (it != null && interval == it) {
                    requireView().interval_spinner.setSelection(i)
                    break
                }
            }
        })

        // A tap anywhere in the container opens the spinner's dropdown.
        requireView().spinner_container.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().interval_spinner.performClick()
            }
        })
    }

    private fun initSwitcherView() {

        requireView().switch_tracker.setOnCheckedChangeListener { _, checked ->
            if (checked && !checkPermission()) {
                requireView().switch_tracker.isChecked = false
            } else {
                viewModel.actionTrackerSwitched(checked)
            }
        }

        viewModel.switcher.observe(viewLifecycleOwner, Observer {
            // When this changes the state, it also fires the listener above, so the value is
            // echoed back through actionTrackerSwitched.
            requireView().switch_tracker.isChecked = it
        })
    }

    private fun initDeviceIdView() {

        requireView().text_device_id.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                if (settingIdDialog == null) {
                    val curId = requireView().text_device_id.text.toString()
                    settingIdDialog = UniqueIdDialogFragment.newInstance(requireContext(), curId, this@DashboardFragment)
                }
                settingIdDialog?.show()
            }
        })

        viewModel.deviceId.observe(viewLifecycleOwner, Observer {
            requireView().text_device_id.text = it
        })
    }

    override fun onChangeUniqueId(uniqueId: String) {
        viewModel.actionDeviceIdChanged(uniqueId)
    }

    override fun onPause() {
        super.onPause()

        // Dropping the dialog makes the next tap create a fresh one with the current id.
        if (settingIdDialog != null){
            settingIdDialog?.dismiss()
            settingIdDialog = null
        }
    }

    /**
     * Check device permission, requesting it when not granted
     *
     * @return true if the location permission is granted
     */
    private fun checkPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives later in onRequestPermissionsResult; the switch stays off, and
            // the user has to turn it on again after granting.
            requestPermissions(permissions, REQUEST_LOCATION_PERMISSION)
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_LOCATION_PERMISSION -> {
                // Reads the result at the index of the fine-location entry. An absent entry or an
                // empty result array gives null, which also counts as denied.
                if (grantResults.getOrNull(permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)) != PackageManager.PERMISSION_GRANTED) {
                    showMessage("LOCATION_PERMISSION permission required")
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    companion object {
    }
}
