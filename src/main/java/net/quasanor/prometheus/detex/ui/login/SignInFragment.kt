/*
 * Shows the sign-in form bound to SignInViewModel and sends the user to MainActivity once login
 * completes. onCreateView gets the view model, attaches its observers and inflates the data-bound
 * layout. onViewCreated then starts the service binding and wires the password visibility toggle.
 * A navigation event checks draw-over-other-apps permission on API 23 and later before startMain
 * opens MainActivity and finishes the current activity.
 */
package net.quasanor.prometheus.detex.ui.login

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.method.PasswordTransformationMethod
import android.text.method.SingleLineTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import net.quasanor.prometheus.detex.ExceptionMessagesUtils
import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.databinding.FragmentLogin2Binding
import net.quasanor.prometheus.detex.ui.MainActivity
import net.quasanor.prometheus.detex.ui.base.BaseCtxFragment

class SignInFragment : BaseCtxFragment<SignInViewModel>() {

    private lateinit var binding: FragmentLogin2Binding

    companion object {
        fun newInstance() = SignInFragment()

        const val CODE_DRAW_OVER_OTHER_APP_PERMISSION = 200
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view model must be assigned before initBindings, which subscribes to its LiveData.
        viewModel = ViewModelProviders.of(this).get(SignInViewModel::class.java)
        initBindings()
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_login2, container, false)
        binding.lifecycleOwner = viewLifecycleOwner
        binding.viewModel = viewModel
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hideKeyboard()
        viewModel.startInitEngine()

        requireView().findViewById<AppCompatImageView>(R.id.passVisibleTogler).setOnClickListener {
            // The field counts as masked when its transformation has the same simple class name as
            // PasswordTransformationMethod. A masked field switches to plain single-line text with
            // icon level 1, and an unmasked one goes back to dots with level 0.
            val isPwdMasked: Boolean = requireView().findViewById<AppCompatEditText>(R.id.passwordField).transformationMethod.javaClass.simpleName == PasswordTransformationMethod::class.java.simpleName
            if(isPwdMasked){
                requireView().findViewById<AppCompatEditText>(R.id.passwordField).transformationMethod = SingleLineTransformationMethod()
                requireView().findViewById<AppCompatImageView>(R.id.passVisibleTogler).setImageLevel(1)
            }else{
                requireView().findViewById<AppCompatEditText>(R.id.passwordField).transformationMethod = PasswordTransformationMethod()
                requireView().findViewById<AppCompatImageView>(R.id.passVisibleTogler).setImageLevel(0)
            }
            // Puts the caret after the last character once the transformation has changed; empty
            // or null text gives offset 0.
            requireView().findViewById<AppCompatEditText>(R.id.passwordField).setSelection(requireView().findViewById<AppCompatEditText>(R.id.passwordField).text?.length ?: 0)
        }
    }

    private fun initBindings(){
        // Each error is shown as a long toast whose text comes from ExceptionMessagesUtils; null
        // events are ignored.
        viewModel.errorEventLiveData.observe(viewLifecycleOwner, Observer{ e ->
            e?.let {
                Toast.makeText(context, ExceptionMessagesUtils.parseException(context!!, it), Toast.LENGTH_LONG).show()
            }
        })

        viewModel.navigation.observe(viewLifecycleOwner, Observer {
            it?.run {
                // Only NAVIGATE_MAIN is acted on; any other value is dropped.
                if (it == SignInViewModel.NAVIGATE_MAIN) {
                    checkPermissionAndStartMain()
                }
            }
        })
    }

    private fun checkPermissionAndStartMain() {
        // Below API 23 the overlay permission is not checked and MainActivity starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we already have permission to draw over other apps
            if (!Settings.canDrawOverlays(context)) {
                val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context?.packageName))
                startActivityForResult(intent, CODE_DRAW_OVER_OTHER_APP_PERMISSION)
                // Returning here makes MainActivity wait for the settings screen; onActivityResult
                // continues the flow.
                return
            }
        }
        startMain()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // MainActivity starts after the overlay settings screen closes whatever the result code,
        // so a denied permission still leads on.
        if (requestCode == CODE_DRAW_OVER_OTHER_APP_PERMISSION)
            startMain()
        else super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startMain() {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        // Finishing the hosting activity removes the sign-in screen from the back stack.
        activity?.finish()
    }

}
