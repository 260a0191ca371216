package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Models.WalletMonthModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate

/**
 * One page per month of the wallet summary. Each page lists the month's categories and holds the
 * container the category fragment is added to when a category is opened.
 */
class WalletOutterRecyclerAdapter(private val walletActivity: WalletActivity, private val fragment: WalletSummaryFragment) :
        RecyclerView.Adapter<WalletOutterRecyclerAdapter.ViewHolder>() {

    /**
     * Never reassigned, so callers that keep a reference see every later change.
     */
    val walletMonthModelList: MutableList<WalletMonthModel> = ArrayList()

    fun setWalletMonthModelList(newList: List<WalletMonthModel>) {
        // The new contents are copied in, so a later addAll here never changes the caller's list.
        walletMonthModelList.clear()
        walletMonthModelList.addAll(newList)
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val recyclerView: RecyclerView = itemView.findViewById(R.id.walletMonthInnerRecyclerView)
        val fragmentContainer: FrameLayout = itemView.findViewById(R.id.walletMonthFragmentContainer)
        val walletInnerRecyclerAdapter = WalletInnerRecyclerAdapter(walletActivity, fragment)

        init {
            // The category fragment is added by this container's id. Every page inflates the same
            // layout, so each holder gets an id of its own, or the fragment could land in another
            // page's container.
            fragmentContainer.id = View.generateViewId()
            walletInnerRecyclerAdapter.outterViewHolder = this
            recyclerView.layoutManager = LinearLayoutManager(walletActivity)
            recyclerView.adapter = walletInnerRecyclerAdapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_wallet_month_page, false))
    }

    override fun getItemCount(): Int = walletMonthModelList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.walletInnerRecyclerAdapter.walletCategoryModelList =
                walletMonthModelList[position].getWalletCategoryModelList().toMutableList()
        holder.walletInnerRecyclerAdapter.notifyDataSetChanged()
    }
}
