/*
 * Shows the subscriber screen as a tabbed pager backed by a SubscribersViewModel that is shared at
 * activity scope. It also turns push-to-talk broadcasts into call start and stop actions, shows
 * view-model errors as messages, and offers a logout menu item. onCreate must run first because it
 * assigns viewModel, which onCreateView binds and onViewCreated uses to start the engine. The
 * shared flag App.USER_LIST_VISIBLE is true only while the fragment is resumed and the first tab
 * is selected.
 */
package net.quasanor.prometheus.detex.ui.subscribers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import net.quasanor.prometheus.detex.App
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.databinding.FragmentSubscribersBinding
import net.quasanor.prometheus.detex.ui.LoginActivity
import net.quasanor.prometheus.detex.ui.base.BaseCtxFragment
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SubscribersFragment : BaseCtxFragment<SubscribersViewModel>() {

    private lateinit var binding: FragmentSubscribersBinding

    /**
     * Assigned in onViewCreated and read in onResume; while it is null, currentItem == 0 evaluates
     * to false.
     */
    private var viewPager: ViewPager? = null

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(SubscribersFragment::class.java.simpleName)
        const val ACTION_PPT_DOWN = "android.intent.action.PTT.down"
        const val ACTION_PPT_DOWN_TEST = "test.PPT.down"
        const val ACTION_PPT_UP = "android.intent.action.PTT.up"
        const val ACTION_PPT_UP_TEST = "test.PPT.up"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val application = activity!!.application
        // Scoping to the activity means every fragment of that activity gets the same instance,
        // and it survives configuration changes. The factory ignores aClass and always builds a
        // SubscribersViewModel, so the cast only holds for that class.
        viewModel = ViewModelProviders.of(activity!!,
                object : ViewModelProvider.Factory {
                    override fun <T : ViewModel?> create(aClass: Class<T>): T {
                        return SubscribersViewModel(application) as T
                    }
                })[SubscribersViewModel::class.java]
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The error observer is registered before inflation and relies on viewModel already being
        // set in onCreate.
        initVmBindings()
        binding = DataBindingUtil.inflate(inflater,
                R.layout.fragment_subscribers, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs each time the view is recreated, not once per fragment instance.
        viewModel.startInitEngine()

        val sectionsPagerAdapter =
            SectionsPagerAdapter(context!!, childFragmentManager)

        viewPager = view.findViewById(R.id.view_pager)
        viewPager?.adapter = sectionsPagerAdapter
        val tabs: TabLayout = view.findViewById(R.id.tabs)
        tabs.setupWithViewPager(viewPager)

        // Set explicitly because the listener only fires on a page change, not for the initial
        // page 0.
        App.USER_LIST_VISIBLE = true
        viewPager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                App.USER_LIST_VISIBLE = (position == 0)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Recomputed on resume because onPause cleared it; for example, resuming on tab 1 leaves
        // it false.
        App.USER_LIST_VISIBLE = (viewPager?.currentItem == 0)
    }

    override fun onPause() {
        super.onPause()
        // Cleared so other code does not treat the list as visible while this screen is in the
        // background.
        App.USER_LIST_VISIBLE = false
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()
        filter.addAction(ACTION_PPT_DOWN)
        filter.addAction(ACTION_PPT_UP)
        // Registration is paired with the unregister in onStop, so the receiver only acts while
        // the fragment is started.
        context?.registerReceiver(buttonListener, filter)
    }

    override fun onStop() {
        super.onStop()
        context?.unregisterReceiver(buttonListener)
    }

    /**
     * Uses viewModel directly, so it relies on the registration window between onStart and onStop.
     */
    internal var buttonListener: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logger.debug("broadcast action:${intent.action!!}")
            // Test actions are recognised but trigger nothing
            when (intent.action) {
                ACTION_PPT_DOWN -> viewModel.actionStartCall()
                ACTION_PPT_UP -> viewModel.actionStopCall()
                ACTION_PPT_DOWN_TEST, ACTION_PPT_UP_TEST -> {}
            }
        }
    }

    private fun initVmBindings() {
        viewModel.errorEventLiveData.observe(viewLifecycleOwner, Observer { error ->
            error?.let {
                // An error without a message is shown as "unknown"; a null event is ignored.
                showMessage(it.message ?: "unknown")
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.subscribers_option_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when(item.itemId){
            R.id.menu_item_logout -> {
                viewModel.actionLogout()
                // Logout is requested from the view model before the screen is replaced.
                startLogin()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun startLogin() {
        val intent = Intent(context, LoginActivity::class.java)
        // NO_HISTORY drops the login activity from the back stack once it is left, and finishing
        // the current activity stops Back from returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        startActivity(intent)
        activity?.finish()
    }

}
