/*
 * Base fragment for a BaseCtxViewModel subtype, which subclasses assign to viewModel before use.
 * It supplies a ViewModelProvider factory that wraps a lambda, keyboard hiding, and long toasts
 * built from a Throwable, a string or a string resource.
 */
package net.quasanor.prometheus.detex.ui.base

import android.content.Context.INPUT_METHOD_SERVICE
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import net.quasanor.prometheus.detex.ExceptionMessagesUtils

abstract class BaseCtxFragment<T: BaseCtxViewModel> : Fragment() {

    protected lateinit var viewModel: T

    fun <VM : ViewModel> viewModelFactory(f: () -> VM):ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel?> create(aClass: Class<T>): T {
                // The cast is unchecked: the factory returns whatever f builds, whatever class is
                // asked for.
                return f() as T
            }
        }

    protected fun hideKeyboard() {
        val view = activity!!.currentFocus
        if (view != null) {
            val imm = activity!!.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    protected fun showMessage(error: Throwable) {
        // The text comes from ExceptionMessagesUtils.parseException for this context and error;
        // the fragment must be attached, as context is force-unwrapped.
        val message = ExceptionMessagesUtils.parseException(context!!, error)
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    protected fun showMessage(msg: String) {
        Toast.makeText(context!!, msg, Toast.LENGTH_LONG).show()
    }

    protected fun showMessage(@StringRes msgRes: Int) {
        Toast.makeText(context!!, msgRes, Toast.LENGTH_LONG).show()
    }
}
