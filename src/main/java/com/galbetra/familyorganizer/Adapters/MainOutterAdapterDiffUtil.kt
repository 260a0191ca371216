/*
 * Compares two lists of day rows for DiffUtil. A day is treated as the same item when its date
 * matches. Its contents match only if the background photo _id is equal and the inner item lists
 * agree position by position. At each position both items must have the same type, and then the
 * type's equal() must hold. The constructor takes newList first and oldList second, so callers
 * must pass them in that order.
 */
package com.galbetra.familyorganizer.Adapters

import androidx.recyclerview.widget.DiffUtil

import com.galbetra.familyorganizer.Model2.DailyWeather
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Models.AdModel
import com.galbetra.familyorganizer.Models.AndroidSchedule
import com.galbetra.familyorganizer.Models.MainDayModel
import com.galbetra.familyorganizer.Models.StickyMainModel

class MainOutterAdapterDiffUtil(
    internal var newList: List<MainDayModel>,
    internal var oldList: List<MainDayModel>
) : DiffUtil.Callback() {

    @Override
    override fun getOldListSize(): Int {
        return oldList.size
    }

    @Override
    override fun getNewListSize(): Int {
        return newList.size
    }

    @Override
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]

        // Only the date identifies a day, so edits within a day show up as content changes rather
        // than as a removal and an insertion.
        return old.date == new.date
    }

    @Override
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]

        // Only the photo's _id is compared, so other changes to the same photo are not detected
        // here.
        if ( old.backgroundPhoto._id != new.backgroundPhoto._id ) return false

        val oldInnerList = old.dataModelItemList
        val newInnerList = new.dataModelItemList

        // A different number of items means changed contents, whatever the items are.
        if ( oldInnerList.size != newInnerList.size ) return false

        for ( i in oldInnerList.indices ) {

            val oldItem = oldInnerList[i]
            val newItem = newInnerList[i]

            if ( oldItem is com.galbetra.familyorganizer.Model2.Schedule ) {
                if ( newItem !is com.galbetra.familyorganizer.Model2.Schedule ) return false
                val old = oldItem
                val new = newItem
                if ( old._id != new._id ) return false
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is com.galbetra.familyorganizer.Model2.Todo ) {
                if ( newItem !is com.galbetra.familyorganizer.Model2.Todo ) return false
                val old = oldItem
                val new = newItem
                if ( old._id != new._id ) return false
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is Journal ) {
                if ( newItem !is Journal ) return false
                val old = oldItem
                val new = newItem
                if ( old._id != new._id ) return false
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is StickyMainModel ) {
                if ( newItem !is StickyMainModel ) return false
                val old = oldItem
                val new = newItem
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is com.galbetra.familyorganizer.Model2.WalletTransaction ) {
                if ( newItem !is com.galbetra.familyorganizer.Model2.WalletTransaction ) return false
                val old = oldItem
                val new = newItem
                if ( old._id != new._id ) return false
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is DailyWeather ) {
                if ( newItem !is DailyWeather ) return false
                val old = oldItem
                val new = newItem
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is FamilyMember ) {
                if ( newItem !is FamilyMember ) return false
                val old = oldItem
                val new = newItem
                if ( old._id != new._id ) return false
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is AdModel ) {
                if ( newItem !is AdModel ) return false
                val old = oldItem
                val new = newItem
                if ( !old.equal(new) ) return false
            }
            else if ( oldItem is AndroidSchedule ) {
                if ( newItem !is AndroidSchedule ) return false
                val old = oldItem
                val new = newItem
                if ( !old.equal(new) ) return false
            }
        }

        // An item of a type not listed above passes without any comparison.
        return true
    }
}
