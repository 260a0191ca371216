/*
 * On each resume, loads wallet entries dated before now, sorts them newest first by dateGMT,
 * orders each entry's member ids by family member ordering and hands the list to the fragment.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Fragments.WalletHistoryFragment
import java.util.Date

class WalletHistoryPresenter(val walletHistoryFragment: WalletHistoryFragment) {

    val dbDataSource = DBDataSource.getInstance(walletHistoryFragment.activity?.applicationContext)

    fun notifyPresenterOfOnResume() {
        populateModelItemsAndNotifyChange()
    }

    fun notifyPresenterOfOnCreateComplete() {

    }

    private fun populateModelItemsAndNotifyChange() {
        val walletModels = dbDataSource.getWalletBefore(Date())
        if (walletModels.size > 1) {
            walletModels.sortByDescending { it.dateGMT }
        }
        val activity = walletHistoryFragment.activity
        // Member sorting needs the activity's familyMemberMap; ids with no matching member give
        // null keys, which sortBy places first.
        if (activity is WalletActivity) {
            walletModels.forEach {  model ->
                model.memberIds.sortBy { activity.familyMemberMap[it]?.ordering?.toInt() }
            }
        }

        walletHistoryFragment.updateModelListData(walletModels)
    }
}
