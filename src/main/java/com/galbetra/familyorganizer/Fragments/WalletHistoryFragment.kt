/*
 * Shows a wallet's transaction history as a vertical list inside a WalletActivity. onCreateView
 * creates a WalletHistoryPresenter for this fragment, builds the adapter and layout manager and
 * attaches them to the RecyclerView. Only after that does it tell the presenter that creation is
 * complete. onResume notifies the presenter again each time the fragment resumes. New rows arrive
 * through updateModelListData, which replaces the adapter's whole list.
 */
package com.galbetra.familyorganizer.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Adapters.WalletHistoryRecyclerAdapter
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Presenter.WalletHistoryPresenter
import com.galbetra.familyorganizer.R

/**
 * A simple {@link Fragment} subclass.
 */
class WalletHistoryFragment : Fragment() {

    var walletCategoryList: List<WalletCategory> = ArrayList() //Passed in
    lateinit var walletHistoryPresenter: WalletHistoryPresenter
    lateinit var historyRecyclerView: RecyclerView
    lateinit var historyRecyclerAdapter: WalletHistoryRecyclerAdapter
    lateinit var historyLinearLayoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment

        walletHistoryPresenter = WalletHistoryPresenter(this)

        val walletHistoryFragView = inflater.inflate(R.layout.tab_history_wallet, container, false)
        historyRecyclerView = walletHistoryFragView.findViewById(R.id.historyRecycler)

        // The host must be a WalletActivity. The cast throws for any other activity, and the !!
        // throws if the fragment has no activity.
        historyRecyclerAdapter = activity?.let { WalletHistoryRecyclerAdapter(it as WalletActivity) }!!
        historyLinearLayoutManager = LinearLayoutManager(activity?.applicationContext, LinearLayoutManager.VERTICAL, false)

        historyRecyclerView.adapter = historyRecyclerAdapter
        historyRecyclerView.layoutManager = historyLinearLayoutManager

        walletHistoryPresenter.notifyPresenterOfOnCreateComplete()

        return walletHistoryFragView
    }

    override fun onResume() {
        super.onResume()
        walletHistoryPresenter.notifyPresenterOfOnResume()
    }

    fun updateModelListData(modelList: List<WalletTransaction>?) {
        // A null list is ignored and the current rows stay. The method needs onCreateView to have
        // run first, because the adapter is lateinit.
        modelList?.let {
            historyRecyclerAdapter.list = modelList
            historyRecyclerAdapter.notifyDataSetChanged()
        }
    }
}
