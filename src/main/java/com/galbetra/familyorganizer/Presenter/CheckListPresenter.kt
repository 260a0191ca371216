/*
 * Presenter for the screen listing every shopping list. On each resume it reloads all lists from
 * DBDataSource, adds each one's item count and completion flag, and hands them to the activity's
 * adapter. If a result list was set on the activity, it opens that list's item screen once. It
 * also creates, deletes, reorders and bulk-checks lists and stores the rate-dialog flags in
 * LocalDataSource.
 */
package com.galbetra.familyorganizer.Presenter

import com.galbetra.familyorganizer.Activities.CheckListActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator
import java.util.Calendar

class CheckListPresenter(val activity: CheckListActivity) {

    val dbDataSource: DBDataSource = DBDataSource.getInstance(activity.applicationContext)
    val localDataSource: LocalDataSource = LocalDataSource.getInstance(activity.applicationContext)

    fun notifyPresenterOfOnResume() {
        activity.showFab()
        updateShoppingLists()
        // if a result shopping list is set, open its item screen
        if (activity.resultShoppingList != null) {
            for (list in activity.adapter.list) {
                if (list._id == activity.resultShoppingList?._id) {
                    activity.startCheckListItemActivity(list)
                    break
                }
            }
            // Cleared so the same list is not opened again on the next resume.
            activity.resultShoppingList = null
        }
    }

    private fun updateShoppingLists() {
        val list = dbDataSource.allShoppingLists
        for (i in list.indices) {
            // The pair holds the list's item count in first and its completed flag in second, as
            // the two assignments below use them.
            val pair = dbDataSource.getShoppingListItemsCountAndIsCompleted(list[i])
            list[i].itemCount = pair.first
            list[i].isCompleted = pair.second
        }
        activity.changeData(list)
    }

    fun deleteFromList(position: Int) {
        // Only the adapter's list changes here; the database row stays.
        activity.adapter.list.removeAt(position)
    }

    fun notifyPresenterOfItemClick(shoppingList: ShoppingList) {
        activity.startCheckListItemActivity(shoppingList)
    }

    fun notifyPresenterOfUnCheckAllButtonClick(shoppingList: ShoppingList) {
        val arrayList = dbDataSource.getAllShoppingListItemsForShoppingList(shoppingList)
        for (item in arrayList) {
            // Every item of the list is saved with no completion date, then the lists are reloaded
            // so counts and completion flags update.
            item.completedGMT = null
            dbDataSource.saveModel(item)
        }
        updateShoppingLists()
    }

    fun notifyPresenterOfCheckAllButtonClick(shoppingList: ShoppingList) {
        val arrayList = dbDataSource.getAllShoppingListItemsForShoppingList(shoppingList)
        for (item in arrayList) {
            // Each item gets its own timestamp from a fresh Calendar call and is saved before the
            // reload.
            item.completedGMT = Calendar.getInstance().time
            dbDataSource.saveModel(item)
        }
        updateShoppingLists()
    }

    fun notifyPresenterOfContextListDestroyed() {
        activity.showFab()

        activity.adapter.notifyDataSetChanged()
        activity.displayEmptyTextIfNeeded()
    }

    fun notifyPresenterOfContextListCreated() {
        activity.hideFab()
    }

    fun notifyPresenterOfFabPressed(){
        // Add new list
        val shoppingList =  dbDataSource.createNewShoppingList()

        if(activity.adapter.list.size > 0){
            // The new list goes after the last shown list, e.g. last ordering 3 gives 4; with no
            // lists shown it keeps the ordering that createNewShoppingList gave it.
            shoppingList.ordering = (activity.adapter.list.last().ordering.toInt() + 1)
        }

        // Start the activity that creates the new list
        activity.startCreateNewListActivity(shoppingList)
    }

    fun notifyPresenterOfListItemToDelete(shoppingList: ShoppingList) {
        // remove list
        val listItems = activity.adapter.list
        // The position is found by _id because notifyViewToNotifyOfItemRemoval needs the index the
        // row had before removal.
        val position = listItems.indices.firstOrNull { listItems[it]._id == shoppingList._id } ?: -1
        if (position != -1) {
            activity.adapter.list.remove(shoppingList)
            dbDataSource.deleteModel(shoppingList)
            activity.notifyViewToNotifyOfItemRemoval(position)
        }
        // notify view
        activity.showFab()
        activity.displayEmptyTextIfNeeded()
    }

    fun notifyPresenterOfListItemAccess(shoppingList: ShoppingList) {
        // Stamps the access time on the list and saves it right away.
        shoppingList.listLastAccessed = Calendar.getInstance().time
        dbDataSource.saveModel(shoppingList)
    }

    fun notifyPresenterOfItemMoved(topPosition: Int) {
        val listItems = activity.adapter.list
        // if the top position is the top of the list, update all list items
        if (topPosition == 0) {
            var i = 1
            for (shoppingList: ShoppingList in listItems) {
                shoppingList.ordering = i
                dbDataSource.saveModel(shoppingList)
                i++
            }
        }
        // else, update from the top position down
        else{
            // Numbering continues from the list just above the moved range: if position 1 has
            // ordering 5 and topPosition is 2, lists from position 2 on get 6, 7, and so on.
            var i = listItems[topPosition - 1].ordering.toInt() + 1
            for (j in topPosition until listItems.size) {
                listItems[j].ordering = i
                dbDataSource.saveModel(listItems[j])
                i++
            }
        }
    }

    fun notifyPresenterOfEditShoppingList(shoppingList: ShoppingList) {
        activity.startEditCheckListActivity(shoppingList)
    }

    /*
  * RateDialog
  * */
    fun notifyPresenterOfRatePositive() {
        // user rated, don't show rate dialog again at all
        localDataSource.hasRated = true
        // don't show rate dialog again during this session
        localDataSource.hasShownRateDuringThisSession = true
        activity.startGoogleRateActivity()
    }

    fun notifyPresenterOfRateNegative() {
        // user refused, don't show rate dialog again during this session
        localDataSource.hasShownRateDuringThisSession = true
    }

    fun notifyPresenterOfEnterAnimationCompleted() {
        // Whether the dialog shows is decided by DateDataGenerator using the rate_checklists_key
        // string resource.
        if (DateDataGenerator.shouldShowRateAppDialog(activity.applicationContext, R.string.rate_checklists_key)) {
            activity.showRateDialog()
        }
    }

    fun notifyPresenterOfOnCreateCompleted() {

    }

}
