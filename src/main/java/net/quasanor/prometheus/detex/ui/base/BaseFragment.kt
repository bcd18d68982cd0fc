/*
 * Open base fragment for a BaseViewModel subtype. It offers the same lambda-backed
 * ViewModelProvider factory, keyboard hiding and long toasts from a string or string resource as
 * BaseCtxFragment, without the Throwable variant.
 */
package net.quasanor.prometheus.detex.ui.base

import android.content.Context.INPUT_METHOD_SERVICE
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

open class BaseFragment<T: BaseViewModel> : Fragment() {

    protected lateinit var viewModel: T

    fun <VM : ViewModel> viewModelFactory(f: () -> VM):ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(aClass: Class<T>): T {
                return f() as T
            }
        }

    protected fun hideKeyboard() {
        val view = activity!!.currentFocus
        // Acts only when some view in the activity holds focus; that view's window token tells the
        // InputMethodManager which window's keyboard to hide.
        if (view != null) {
            val imm = activity!!.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Needs an attached fragment, as context is force-unwrapped.
     */
    protected fun showMessage(msg: String) {
        Toast.makeText(context!!, msg, Toast.LENGTH_LONG).show()
    }

    protected fun showMessage(@StringRes msgRes: Int) {
        Toast.makeText(context!!, msgRes, Toast.LENGTH_LONG).show()
    }
}
