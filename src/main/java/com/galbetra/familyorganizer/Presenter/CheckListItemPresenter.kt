/*
 * Presenter for the screen showing one shopping list's items. It reads the list from the
 * activity's intent and loads its items from DBDataSource on every resume. Checkbox changes are
 * not written at once: they are buffered in the adapter's tempMap, keyed by item _id, and
 * saveItemsInTempMap flushes that map to the database before any step that leaves or reshapes the
 * screen (edit, share, add, back, delete, context-list close). It also renumbers item ordering
 * after drags and builds the share email, and isFromMain, set in
 * notifyPresenterOfOnCreateCompleted, picks matching enter and exit animations.
 */
package com.galbetra.familyorganizer.Presenter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galbetra.familyorganizer.Activities.CheckListItemActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.Model2.ShoppingListItem
import com.galbetra.familyorganizer.R
import java.util.Calendar
import java.util.Date
import kotlin.comparisons.compareBy
import kotlin.comparisons.naturalOrder
import kotlin.comparisons.nullsFirst

class CheckListItemPresenter(val activity: CheckListItemActivity) {

    val dbDataSource: DBDataSource = DBDataSource.getInstance(activity.applicationContext)

    var position: Int = -1

    fun notifyPresenterOfOnCreateCompleted() {

        // Unwrap the shopping list from the intent
        val shoppingList: ShoppingList? = activity.intent.getParcelableExtra("SHOPPINGLIST")

        val checkListItemTitleTextView: TextView = activity.findViewById(R.id.checkListItemTitleTextView)
        checkListItemTitleTextView.text = shoppingList?.shoppingListName

        // Get boolean from intent, default to false
        val extras = activity.intent.extras
        // A missing extras bundle or key both give false, so isFromMain is never null after this
        // line, which the !! below relies on.
        activity.isFromMain = extras?.getBoolean("IS_FROM_MAIN", false) ?: false

        // Opening from main uses a vertical slide and a down-arrow back button; otherwise a
        // horizontal slide and a side back button. notifyPresenterOfFinish plays the matching exit
        // pair.
        if(activity.isFromMain!!){
            // Set proper visibility and enter transition
            activity.findViewById<ImageView>(R.id.checkListItemBackButtonDownImageView).visibility =  View.VISIBLE
            activity.findViewById<ImageView>(R.id.checkListItemBackButtonImageView).visibility =  View.GONE
            activity.overridePendingTransition(R.anim.animator_slide_up_short, R.anim.animator_hold)
        }
        else {
            // Set proper visibility and enter transition
            activity.findViewById<ImageView>(R.id.checkListItemBackButtonDownImageView).visibility =  View.GONE
            activity.findViewById<ImageView>(R.id.checkListItemBackButtonImageView).visibility =  View.VISIBLE
            activity.overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
        }

    }

    fun notifyPresenterOfOnResumeCompleted() {
        updateShoppingListItems()
    }

    private fun updateShoppingListItems() {
        // Unwrap the shopping list from the intent
        val shoppingList: ShoppingList? = activity.intent.getParcelableExtra("SHOPPINGLIST")
        // Reloaded on every resume so edits made in the edit or new-item screens show up when the
        // user returns.
        val list = dbDataSource.getAllShoppingListItemsForShoppingList(shoppingList)
        activity.changeData(list)
    }

    fun notifyPresenterOfItemClick(checkListItem: ShoppingListItem) {
        // Pending checkbox changes are flushed first so the next screen and the reload on return
        // see the saved state.
        saveItemsInTempMap()
        activity.startEditActivity(checkListItem)
    }

    fun notifyPresenterOfShareClick() {
        saveItemsInTempMap()
        activity.sendEmail()
    }

    fun notifyPresenterOfFabPressed(){
        val shoppingList: ShoppingList? = activity.intent.getParcelableExtra("SHOPPINGLIST")
        saveItemsInTempMap()
        val item = dbDataSource.createNewShoppingListItem()
        item.shoppingList = shoppingList?._id.orEmpty()
        // if the list is not empty, set the ordering to the last item's ordering + 1.
        val list = activity.adapter.list
        // New items go after the last item in the adapter list: if the last ordering is 4 the new
        // item gets 5, and an empty list starts at 1.
        item.ordering = if(list.size>0) list.last().ordering.toInt() +1 else 1
        activity.startNewShoppingItemActivity(item)
    }

    fun getEmailTitle(): String {
        val shoppingList: ShoppingList? = activity.intent.getParcelableExtra("SHOPPINGLIST")
        return shoppingList?.shoppingListName?:""
    }

    fun getEmailBody(): String {
        val list = activity.adapter.list
        val stringBuilder = StringBuilder()
        var i = 0
        // The two loops rely on uncompleted items coming before completed ones: the first stops at
        // the first completed item and the second at the next uncompleted one. For [A uncompleted,
        // B completed with description "x"] the body is "- A \n\nCompleted Items\n- B [x]\n".
        while(i < list.size && list[i].completedGMT == null){
            stringBuilder.append("- " + list[i].itemName + " ")
            if(list[i].itemDescription != ""){
                stringBuilder.append("[" + list[i].itemDescription + "]")
            }
            stringBuilder.append("\n")
            i++
        }
        // The heading is added only when at least one item remains after the first loop.
        if(i < list.size){
            stringBuilder.append("\nCompleted Items\n")
        }
        while(i < list.size && list[i].completedGMT != null){
            stringBuilder.append("- " + list[i].itemName + " ")
            if(list[i].itemDescription != ""){
                stringBuilder.append("[" + list[i].itemDescription + "]")
            }
            stringBuilder.append("\n")
            i++
        }
        return stringBuilder.toString()
    }

    /*
  * CheckList Item list
  * */
    fun notifyPresenterOfCheckBoxChange(checked: Boolean, shoppingListItem: ShoppingListItem) {
        if (checked) {
            // Checking stamps the current time as the completion date; unchecking clears it, which
            // marks the item uncompleted again.
            shoppingListItem.completedGMT = Calendar.getInstance().time
        } else {
            shoppingListItem.completedGMT = null
        }
        // Only the in-memory item changes here; the database is updated later when
        // saveItemsInTempMap runs.
        addToMap(shoppingListItem)
    }

    private fun addToMap(shoppingListItem: ShoppingListItem){
        val map = activity.adapter.tempMap
        // Keyed by _id, so repeated toggles of one item leave a single entry holding its latest
        // state.
        if(!map.containsKey(shoppingListItem._id)){
            map.put(shoppingListItem._id, shoppingListItem)
        }
        else{
            map.put(shoppingListItem._id, shoppingListItem)
        }
    }

    private fun saveItemsInTempMap() {
        val map = activity.adapter.tempMap
        if(map.isEmpty()){
            return
        }
        val list = map.values
        for(shoppingListItem in list){
            dbDataSource.saveModel(shoppingListItem)
        }
        // Cleared after saving so the same changes are not written again on the next flush.
        activity.adapter.tempMap.clear()
    }

    fun notifyPresenterOfOnBackPressed() {
        saveItemsInTempMap()
    }

    private fun sortList() {
        val list = activity.adapter.list
        // sort list by completion date, uncompleted items first
        val mostRecentFirst = compareBy<ShoppingListItem, Date?>(nullsFirst(naturalOrder())) { it.completedGMT }
        list.sortWith(mostRecentFirst)
    }

    fun notifyPresenterOfContextListDestroyed() {
        saveItemsInTempMap()
        activity.notifyOfListChange()
        activity.showFab()
    }

    fun notifyPresenterOfContextListCreated() {
        activity.hideFab()
    }

    fun notifyPresenterOfListItemToDelete(shoppingListItem: ShoppingListItem) {
        // Properly delete list items from the map
        val map = activity.adapter.tempMap
        // The item leaves the pending map first so the flush below cannot save the deleted item
        // back.
        if (map.containsKey(shoppingListItem._id)) {
            map.remove(shoppingListItem._id)
        }
        // find the item in the list and remove it from the data source
        val listItems = activity.adapter.list
        val position = listItems.indices.firstOrNull { listItems[it]._id == shoppingListItem._id } ?: -1
        // -1 means no adapter item has this _id; then nothing is deleted and the view is not told
        // of a removal.
        if (position != -1) {
            dbDataSource.deleteModel(shoppingListItem)
            saveItemsInTempMap()
            activity.showFab()
            activity.notifyViewOfListItemRemoval(position)
        }
    }

    fun notifyPresenterOfItemMoved(topPosition: Int) {
        val listItems = activity.adapter.list
        // if the top position is the top of the list, update all uncompleted list items
        if (topPosition == 0) {
            var i = 1
            for (shoppingListItem: ShoppingListItem in listItems) {
                if(shoppingListItem.completedGMT == null) {
                    shoppingListItem.ordering = i
                    dbDataSource.saveModel(shoppingListItem)
                    i++
                }
            }
        }
        // else, update from the top position down
        else{
            // The count continues from the item just above the moved range: if position 2 has
            // ordering 7 and topPosition is 3, uncompleted items from position 3 on get 8, 9, and
            // so on.
            var i = listItems[topPosition - 1].ordering.toInt() + 1
            for (j in topPosition until listItems.size) {
                if(listItems[j].completedGMT == null) {
                    listItems[j].ordering = i
                    dbDataSource.saveModel(listItems[j])
                    i++
                }
            }
        }
    }

    fun notifyPresenterOfFinish(){
        val isFromMainActivity = activity.isFromMain
        // A null isFromMain is treated like false and gets the horizontal exit animation.
        if(isFromMainActivity != null && isFromMainActivity) {
            activity.overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down_short)
        }
        else {
            activity.overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
        }
    }
}
