/*
 * Holds a nullable list for a RecyclerView adapter plus one highlighted item, and keeps a
 * LayoutInflater from the RecyclerView's context only while attached. Subclasses read mData, mItem
 * and mInflater, and both setters force a full rebind.
 */
package net.quasanor.prometheus.detex.ui.adapters

import android.view.LayoutInflater

import androidx.recyclerview.widget.RecyclerView

abstract class BaseAdapter<T, H: RecyclerView.ViewHolder> : RecyclerView.Adapter<H>() {

    protected var mInflater: LayoutInflater? = null
    protected var mData: List<T>? = null
    protected var mItem: T? = null

    fun submitList(data: List<T>?) {
        mData = data
        notifyDataSetChanged()
    }

    fun highlightItem(data: T?) {
        mItem = data
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T? = mData?.get(position)

    /**
     * A null list counts as empty, so nothing is bound until submitList gets a list.
     */
    override fun getItemCount() = mData?.size ?: 0

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mInflater = LayoutInflater.from(recyclerView.context)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mInflater = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

}
