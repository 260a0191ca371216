/*
 * Shows the journal as a list of day pages, each with its own vertical list of that day's entries.
 * Each view holder creates one inner adapter and attaches it to its inner RecyclerView once.
 * Binding then only gives that inner adapter the entries of the day at the bound position and
 * refreshes it. Callers fill the backing list, either through the setter or through the list the
 * getter returns, and must then notify this adapter themselves.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.JournalActivity
import com.galbetra.familyorganizer.Models.JournalOutterContentModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

/**
 * One page per day of the journal. Each page lists that day's entries with its own inner adapter.
 */
class JournalOutterContentRecyclerAdapter(private val journalActivity: JournalActivity) :
        RecyclerView.Adapter<JournalOutterContentRecyclerAdapter.ViewHolder>() {

    /**
     * Never reassigned, so a reference taken from getContentModelList still sees the contents set
     * later.
     */
    private val contentModelList: MutableList<JournalOutterContentModel> = ArrayList()

    /**
     * Returns the backing list itself, so callers may add to it and then notify this adapter.
     */
    fun getContentModelList(): MutableList<JournalOutterContentModel> = contentModelList

    fun setContentModelList(newList: List<JournalOutterContentModel>) {
        // The new elements are copied in and no notify is sent here, so the caller must notify
        // this adapter afterwards.
        contentModelList.clear()
        contentModelList.addAll(newList)
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.journalInnerContentRecyclerView)
        /**
         * Each holder keeps one inner adapter and reuses it for whichever day it is rebound to.
         */
        val journalInnerContentRecyclerAdapter = JournalInnerContentRecyclerAdapter(journalActivity)

        init {
            recyclerView.layoutManager = LinearLayoutManager(journalActivity)
            recyclerView.adapter = journalInnerContentRecyclerAdapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_journal_day_page, false))
    }

    override fun getItemCount(): Int = contentModelList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled holder may still show another day, so its entries are replaced on every bind
        // and then fully redrawn.
        holder.journalInnerContentRecyclerAdapter.dataList = contentModelList[position].list
        holder.journalInnerContentRecyclerAdapter.notifyDataSetChanged()
    }
}
