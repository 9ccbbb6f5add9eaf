/*
 * Binds each wallet transaction into one TextView row, joining its fields into three lines of
 * text. The adapter keeps the caller's list rather than a copy.
 */
package com.obdaren.dmapp.Wallet.Adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obdaren.dmapp.R
import com.obdaren.dmapp.Wallet.Model.HistoryModel

/**
 * Lists wallet transactions: amount, type and status, then the note, then the reference, date and
 * time.
 */
class AllHistoryAdapter(private val historylist: ArrayList<HistoryModel>) :
    RecyclerView.Adapter<AllHistoryAdapter.ViewHolder>() {

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * The item layout's root must itself be a TextView, or this cast fails when the first row is
     * created.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.all_history_item, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = historylist[position]
        holder.text.text = "${item.amount}  ${item.trxn_type}  ${item.trxn_status}\n${item.trxn_note}\n" +
                "${item.txn_ref}  ${item.bid_date} ${item.bid_time}"
    }

    override fun getItemCount() = historylist.size
}
