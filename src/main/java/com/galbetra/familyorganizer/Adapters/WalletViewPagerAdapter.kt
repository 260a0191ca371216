/*
 * Supplies the wallet pager's two pages: the summary page at position 0 and the history page at
 * position 1.
 */
package com.galbetra.familyorganizer.Adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Fragments.WalletHistoryFragment
import com.galbetra.familyorganizer.Fragments.WalletSummaryFragment
import com.galbetra.familyorganizer.Presenter.WalletPresenter

class WalletViewPagerAdapter(val walletActivity: WalletActivity, val walletPresenter: WalletPresenter, val fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager) {

    /**
     * Each call builds a new fragment, and the pager calls this only when it must create a page;
     * any other position falls back to a summary page.
     */
    override fun getItem(position: Int): Fragment {
        when(position){

            0 -> return WalletSummaryFragment()
            1 -> return WalletHistoryFragment()
            else -> return WalletSummaryFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
