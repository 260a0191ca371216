/*
 * Tracks which list rows are selected during an Android contextual action mode and turns its menu
 * taps into rename or delete calls. startActionMode opens the mode through a new callback, whose
 * onCreateActionMode stores the ActionMode and turns multiSelect on. While that flag is on,
 * isSelected toggles rows and updates the menu and the "N Selected" title. When the mode closes,
 * the selection is cleared, and the listener is told unless a delete was requested.
 */
package com.galbetra.familyorganizer.utils

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.Activities.CheckListActivity
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R

class DeleteActionMenu(val activity: AppCompatActivity, val listener: DeleteActionListener) {
    private var multiSelect = false
    /**
     * Maps an adapter position to the model at that position, so each position is held at most
     * once.
     */
    private var selectedItems : MutableMap<Int,BaseModel> = mutableMapOf()
    /**
     * Set when Delete passed at least one model to the listener; onDestroyActionMode reads it and
     * then resets it.
     */
    private var willRemove = false
    /**
     * Assigned in onCreateActionMode, so calling finishActionMode before any mode has been created
     * throws.
     */
    private lateinit var actionMode : ActionMode

    fun startActionMode(){
        activity.startActionMode(deleteActionModeCallback)
        selectedItems = mutableMapOf()
    }

    fun finishActionMode(){
        actionMode.finish()
    }

    /**
     * True only while multi-select is on and the position is in the selection.
     */
    fun containsIndex(position: Int): Boolean
    {
        if(multiSelect){
            if(selectedItems.containsKey(position)){
                return true
            }
        }
        return false
    }

    val isInMultiSelectMode: Boolean get() {
        return multiSelect
    }

    // A new callback is created for every action mode
    private val deleteActionModeCallback: ActionMode.Callback get() = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            mode!!.menuInflater.inflate(R.menu.context_delete, menu)
            actionMode = mode
            multiSelect = true
            // The title starts at one selected; each isSelected call rewrites it with the real
            // count.
            actionMode.title = "1 Selected"
            // Menu item 0 is shown only when the host is a CheckListActivity.
            if(activity is CheckListActivity){
                mode.menu.getItem(0).isVisible = true
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            // Returning false reports that the menu was not changed here; visibility changes are
            // made in isSelected instead.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {

                // The action is picked by comparing the item's title text, so these strings must
                // match the menu titles exactly.
                if(item?.title == "Rename") {
                    if(activity is CheckListActivity) {
                        // isSelected shows item 0 only when exactly one row is selected, so the
                        // first entry is the only one; the cast assumes that model is a
                        // ShoppingList.
                        val sList = selectedItems.toList()[0].second as ShoppingList
                        (activity as CheckListActivity).presenter.notifyPresenterOfEditShoppingList(sList)
                    }
                } else if(item?.title == "Delete"){
                    // Loops over a snapshot copy, and only models still in the adapter's list are
                    // passed on for removal.
                    for ( ( _ , y ) in selectedItems.toList()){
                        if(listener.getAdapterList().contains(y))
                        {
                            listener.baseModelToRemove(y)
                            willRemove = true
                        }
                    }
                }
            // Any tapped item, matched or not, ends the mode and so leads to onDestroyActionMode.
            mode!!.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode?) {
            multiSelect = false
            selectedItems.clear()

            if(!willRemove){
                listener.onDestroyActionResult()
            }
            else{
                willRemove = false
            }
        }
    }

    /**
     * Toggles a row and returns true if it ends up selected, or false if it was removed or the
     * mode is off. Example: with {2, 5} selected, isSelected(5) removes 5, shows item 0 for the
     * single row left, sets "1 Selected" and returns false.
     */
    fun isSelected(position : Int, baseModel: BaseModel): Boolean{

        if(multiSelect){
            if(selectedItems.containsKey(position)){
                selectedItems.remove(position)
                if(activity is CheckListActivity) {
                    actionMode.menu.getItem(0).isVisible = selectedItems.size == 1
                }
                // Menu item 1 is hidden once the selection becomes empty and shown again when a
                // row is added.
                if(actionMode.menu.getItem(1).isVisible && selectedItems.isEmpty()){
                    actionMode.menu.getItem(1).isVisible = false
                }
                actionMode.title =  "${selectedItems.size} Selected"
                return false
            }

            // A position of -1 is not stored, but the call still refreshes the title and returns
            // true.
            if(position != -1) {
                selectedItems[position] = baseModel
                if(activity is CheckListActivity) {
                    actionMode.menu.getItem(0).isVisible = selectedItems.size == 1
                }
                if(!actionMode.menu.getItem(1).isVisible && selectedItems.isNotEmpty()) {
                    actionMode.menu.getItem(1).isVisible = true
                }
            }
            actionMode.title =  "${selectedItems.size} Selected"
            return true
        }
        return false
    }

}
