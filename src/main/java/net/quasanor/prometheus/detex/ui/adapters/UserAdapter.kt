/*
 * Shows FleetUser rows in a RecyclerView and turns row taps into selection, voice-call or focus
 * events. Each created row's binding gets the shared onClickListener, whose handlers check
 * focusDisableMode and focusedUnit. With focus mode off, or a tap on the unit already focused, the
 * tap reaches the selection or voice listener; otherwise the tapped id becomes focusedUnit and
 * focusChangeListener is told. The menu button also moves focus, then shows a popup.
 */
package net.quasanor.prometheus.detex.ui.adapters

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView

import net.quasanor.prometheus.detex.R
import net.quasanor.prometheus.detex.databinding.ListItemUserBinding
import net.quasanor.prometheus.detex.ui.subscribers.FleetUser

class UserAdapter : BaseAdapter<FleetUser, UserAdapter.Companion.ViewHolder>() {

    interface OnSelectionChangeListener {
        fun onSelectionChange(id: String)
    }
    interface OnFocusChangeListener {
        fun onFocusChange(id: String)
    }

    var selectionChangeListener: OnSelectionChangeListener? = null
    var voiceCallListener: OnSelectionChangeListener? = null
    var focusChangeListener: OnFocusChangeListener? = null
    /**
     * Starts true, so taps select straight away until focus mode is switched on.
     */
    var focusDisableMode = true
    var focusedUnit = ""

    /**
     * Returns the index of the first user whose objectId matches, or -1 when the list is null,
     * empty or has no match.
     */
    fun getPositionById(id: String): Int {
        val users = mData
        if (users.isNullOrEmpty()) return -1
        return users.indexOfFirst { it.objectId == id }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // mInflater is set only while attached, so rows can't be created before
        // onAttachedToRecyclerView.
        val binding: ListItemUserBinding = DataBindingUtil.inflate(
                mInflater!!, R.layout.list_item_user, parent, false
        )
        return ViewHolder(binding).apply {
            binding.listener = onClickListener
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindView(getItem(position))
    }

    protected val onClickListener = object : ListItemClicked {
        override fun onUnitClicked(v: View, id: String) {
            // Example: with focus mode on and focusedUnit "a", tapping "b" only focuses "b"; a
            // second tap on "b" then reports a selection.
            if (focusDisableMode || focusedUnit == id) {
                selectionChangeListener?.onSelectionChange(id)
            } else {
                focusedUnit = id
                focusChangeListener?.onFocusChange(focusedUnit)
            }
        }

        override fun onOpenMenu(v: View, id: String) {
            if (!focusDisableMode && focusedUnit != id) {
                focusedUnit = id
                focusChangeListener?.onFocusChange(focusedUnit)
            }
            openContextMenu(v, id)
        }

        override fun onVoiceClicked(v: View, id: String) {
            if (focusDisableMode || focusedUnit == id) {
                // Setting focusedUnit here keeps it tracking the last voice target even while
                // focus mode is off.
                focusedUnit = id
                voiceCallListener?.onSelectionChange(focusedUnit)
            } else {
                focusedUnit = id
                focusChangeListener?.onFocusChange(focusedUnit)
            }
        }

    }

    fun openContextMenu(v: View, id: String) {

        val popup = PopupMenu(v.context, v)
        popup.inflate(R.menu.user_item_menu)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.user_menu_messages -> {
                    true
                }
                R.id.user_menu_alert_call -> {
                    true
                }
                R.id.user_menu_property -> {
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    companion object {
        class ViewHolder(private val mBinding: ListItemUserBinding)
            : RecyclerView.ViewHolder(mBinding.root) {

            fun bindView(data: FleetUser?) {
                mBinding.viewModel = data
                mBinding.executePendingBindings()
            }
        }
    }
}
