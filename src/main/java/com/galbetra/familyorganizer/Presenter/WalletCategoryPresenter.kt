/*
 * Expands and scrolls wallet category rows in a fragment's list. After creation it reads a month
 * model and a position from the fragment arguments, opens that category, hands the list to the
 * fragment and smooth-scrolls it into place. A tap toggles a row's open flag, rebinds just that
 * row and scrolls it the same way.
 */
package com.galbetra.familyorganizer.Presenter

import androidx.recyclerview.widget.LinearSmoothScroller
import com.galbetra.familyorganizer.Fragments.WalletCategoryFragment
import com.galbetra.familyorganizer.Models.WalletCategoryModel
import com.galbetra.familyorganizer.Models.WalletMonthModel

class WalletCategoryPresenter(val walletCategoryFragment: WalletCategoryFragment) {




    fun notifyPresenterOfOnResume() {

    }

    fun notifyPresenterOfOnCreateComplete() {
        val walletModel = walletCategoryFragment.arguments?.getParcelable<WalletMonthModel>("WALLET_MONTH_MODEL")
        val position = walletCategoryFragment.arguments?.getInt("position", -1)
        walletModel?.let {
           // The default of -1 means no position was passed, so nothing is opened or scrolled; a
           // position outside the list throws.
           if (position != null && position != -1) {

               val list =  walletModel.getWalletCategoryModelList().toMutableList()
               val model = list[position]
               // toMutableList copies only the list, so isOpen is set on the same model object
               // walletModel holds.
               model.isOpen = true
               walletCategoryFragment.changeListAndUpdateAdapter(list)
               // SNAP_TO_START aligns the target row with the top of the list rather than the
               // nearest edge.
               val smoothScroller =  object : LinearSmoothScroller(walletCategoryFragment.activity) {
                   override fun getVerticalSnapPreference(): Int {
                       return LinearSmoothScroller.SNAP_TO_START
                   }
               }
               smoothScroller.targetPosition = position
               walletCategoryFragment.categoryLinearLayoutManager.startSmoothScroll(smoothScroller)

           }
        }
    }

    fun notifyPresenterOfCategoryClick(adapterPosition: Int) {
        // The cast expects every item at a clicked position to be a WalletCategoryModel.
        val model = (walletCategoryFragment.categoryRecyclerAdapter.list[adapterPosition] as WalletCategoryModel)
        model.isOpen = !model.isOpen
        walletCategoryFragment.categoryRecyclerAdapter.notifyItemChanged(adapterPosition)
        val smoothScroller =  object : LinearSmoothScroller(walletCategoryFragment.activity) {
            override fun getVerticalSnapPreference(): Int {
                return LinearSmoothScroller.SNAP_TO_START
            }
        }
        smoothScroller.targetPosition = adapterPosition
        walletCategoryFragment.categoryLinearLayoutManager.startSmoothScroll(smoothScroller)

    }

}
