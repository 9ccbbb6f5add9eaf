/*
 * Shows each suggested amount's points text in a TextView row. Taps are reported through the
 * SugestPoint callback given at construction, which receives the tapped model and its list
 * position. The Add_Cash test shows a tap putting the amount into the amount field.
 */
package com.obdaren.dmapp.Wallet.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obdaren.dmapp.R
import com.obdaren.dmapp.Wallet.Model.SuggestPointModel

/**
 * Shows the suggested amounts; a tap hands the amount to the listener.
 */
class SuggestPointAdapter(
    private val sugestPoint: SugestPoint,
    private val suggestpointlist: ArrayList<SuggestPointModel>
) : RecyclerView.Adapter<SuggestPointAdapter.ViewHolder>() {

    interface SugestPoint {
        fun SuggestPointClick(itemviewmodel: SuggestPointModel, pos: Int)
    }

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.suggest_point_item, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = suggestpointlist[position]
        holder.text.text = item.points
        /**
         * A new listener is set at every bind, so a recycled row reports the item it currently
         * shows.
         */
        holder.text.setOnClickListener { sugestPoint.SuggestPointClick(item, position) }
    }

    override fun getItemCount() = suggestpointlist.size
}
