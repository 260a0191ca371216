package com.galbetra.familyorganizer.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Adapters.CategoryOutterRecyclerAdapter
import com.galbetra.familyorganizer.Models.WalletCategoryModel
import com.galbetra.familyorganizer.Presenter.WalletCategoryPresenter
import com.galbetra.familyorganizer.R

/**
 * The categories of one month, shown in place of the summary page that opened it. Its arguments
 * hold the WalletMonthModel ("WALLET_MONTH_MODEL") and the opened category ("position").
 */
class WalletCategoryFragment : Fragment() {

    private lateinit var walletCategoryPresenter: WalletCategoryPresenter
    lateinit var categoryRecyclerAdapter: CategoryOutterRecyclerAdapter
    lateinit var categoryLinearLayoutManager: LinearLayoutManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        walletCategoryPresenter = WalletCategoryPresenter(this)

        val walletCategoryFragView = inflater.inflate(R.layout.fragment_wallet_category, container, false)
        val categoryRecyclerView = walletCategoryFragView.findViewById<RecyclerView>(R.id.categoryRecyclerView)

        categoryRecyclerAdapter = CategoryOutterRecyclerAdapter(this)
        categoryLinearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

        categoryRecyclerView.adapter = categoryRecyclerAdapter
        categoryRecyclerView.layoutManager = categoryLinearLayoutManager

        // Called only after the adapter and layout manager exist: the presenter fills the list
        // and scrolls the opened category to the top.
        walletCategoryPresenter.notifyPresenterOfOnCreateComplete()

        return walletCategoryFragView
    }

    override fun onResume() {
        super.onResume()
        walletCategoryPresenter.notifyPresenterOfOnResume()
    }

    fun getWalletCategoryPresenter(): WalletCategoryPresenter {
        return walletCategoryPresenter
    }

    fun changeListAndUpdateAdapter(list: List<WalletCategoryModel>) {
        categoryRecyclerAdapter.list = list
        categoryRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * The fragment is removed with a short fade-out. The removal is committed asynchronously.
     */
    fun animateAndDestroyFragment() {
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(0, R.anim.fade_out_short)
            .remove(this)
            .commit()
    }
}
