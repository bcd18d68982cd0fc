/*
 * Callbacks a list row raises with the tapped view and that row's string id; STUB implements all
 * three as no-ops.
 */
package net.quasanor.prometheus.detex.ui.adapters

import android.view.View

interface ListItemClicked {

    fun onUnitClicked(v: View, id: String)
    fun onOpenMenu(v: View, id: String)
    fun onVoiceClicked(v: View, id: String)

    companion object {
        val STUB = object : ListItemClicked {
            override fun onUnitClicked(v: View, id: String) {}
            override fun onOpenMenu(v: View, id: String) {}
            override fun onVoiceClicked(v: View, id: String) {}
        }
    }
}
