/*
 * Data-binding adapters push a list of FleetUser items, or one item to highlight, into a
 * RecyclerView. Both act only when its adapter is a UserAdapter and otherwise do nothing.
 */
package net.quasanor.prometheus.detex.ui.bindings

import androidx.databinding.BindingAdapter
import androidx.recyclerview.widget.RecyclerView
import net.quasanor.prometheus.detex.ui.adapters.UserAdapter
import net.quasanor.prometheus.detex.ui.subscribers.FleetUser

class RecyclerViewBindings {

    companion object {

        @BindingAdapter("app:data")
        @JvmStatic
        fun setRecyclerViewPropertiesR(recyclerView: RecyclerView, items: List<FleetUser>?) {
            val adapter = recyclerView.adapter
            // A null list is ignored, so the rows already shown stay in place.
            if (adapter is UserAdapter && items != null) {
                adapter.submitList(items)
            }
        }

        @BindingAdapter("app:highlight")
        @JvmStatic
        fun setRecyclerViewPropertiesR(recyclerView: RecyclerView, item: FleetUser?) {
            val adapter = recyclerView.adapter
            // A null item is passed through as it is.
            if (adapter is UserAdapter) {
                adapter.highlightItem(item)
            }
        }
    }
}
