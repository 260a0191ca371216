/*
 * Shows one checklist's items in a RecyclerView, and routes clicks, long clicks and checkbox
 * changes to the hosting activity's presenter. Each row is bound from a ShoppingListItem in
 * `list`. A DeleteActionMenu tracks multi-select state, and the adapter answers its callbacks with
 * the list and with the items to delete. The `onBind` flag is shared between binding and the
 * checkbox listener, so that only a user's tap reaches the presenter. Ending a drag through
 * onItemClear closes any open selection mode before the presenter learns of the move.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.CheckListItemActivity
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.ShoppingListItem
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DeleteActionListener
import com.galbetra.familyorganizer.utils.DeleteActionMenu
import com.galbetra.familyorganizer.utils.ItemTouchHelperAdapter

class CheckListItemRecyclerViewAdapter(val activity: CheckListItemActivity) : RecyclerView.Adapter<CheckListItemRecyclerViewAdapter.ViewHolder>(), ItemTouchHelperAdapter, DeleteActionListener {


    var list = mutableListOf<ShoppingListItem>()
    val tempMap = mutableMapOf<String, ShoppingListItem>()
    /**
     * True while onBindViewHolder sets the checkbox from the model; the checkbox listener reads it
     * to skip reporting that change.
     */
    var onBind = true

    private var deleteActionMenu = DeleteActionMenu(activity as AppCompatActivity, this)
    private val colorHighlight: Int = ContextCompat.getColor(activity, R.color.colorHighlightShopping)


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // Rows are recycled, so the background is set in both branches; a background of 0 is
        // transparent and clears a highlight left by an earlier item.
        if (deleteActionMenu.containsIndex(position)) {
            holder.itemView.setBackgroundColor(colorHighlight)
        } else {
            holder.itemView.setBackgroundColor(0)
        }

        holder.itemName.text = item.itemName
        // Suppress the checkbox listener while the state is set from the model
        onBind = true
        // An item counts as checked exactly when completedGMT is non-null; if setting the state
        // changes the checkbox, its listener fires here while onBind is still true.
        holder.itemCheckBox.isChecked = item.completedGMT != null
        onBind = false
        checkForDescription(holder.itemDescription, item.itemDescription)
    }

    private fun checkForDescription(textView: TextView, itemDescription: String) {
        // Only the empty string hides the description, and GONE lets the row collapse; any other
        // text, blank text included, is shown.
        if (itemDescription == "") {
            textView.visibility = View.GONE
        } else {
            textView.visibility = View.VISIBLE
            textView.text = itemDescription
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate( R.layout.list_item_check_list_item, false))
    }




    /**
     * Called when a drag ends; the action mode is finished first, then the presenter gets the top
     * position.
     */
    override fun onItemClear(topPosition: Int) {
        if (deleteActionMenu.isInMultiSelectMode) {
            deleteActionMenu.finishActionMode()
        }
        activity.presenter.notifyPresenterOfItemMoved(topPosition)
    }

    override fun onDestroyActionResult() {
        activity.presenter.notifyPresenterOfContextListDestroyed()
    }

    override fun getAdapterList(): List<BaseModel> {
        return list
    }

    /**
     * The cast holds because getAdapterList only hands the menu ShoppingListItem entries.
     */
    override fun baseModelToRemove(baseModel: BaseModel) {
        activity.presenter.notifyPresenterOfListItemToDelete(baseModel as ShoppingListItem)
    }

    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val itemName = item.findViewById<TextView>(R.id.itemName)
        val itemDescription = item.findViewById<TextView>(R.id.itemDescription)
        val itemCheckBox = item.findViewById<CheckBox>(R.id.checkbox)
        val strikeThroughView = item.findViewById<ImageView>(R.id.strikeThrough)

        init {


            itemView.setOnClickListener {
                if (deleteActionMenu.isInMultiSelectMode) {
                    // A position of -1 means the holder is no longer bound to a row, for example
                    // during a removal animation, so list must not be indexed.
                    if (adapterPosition != -1) {
                        // In multi-select mode a tap goes to the menu instead of the presenter,
                        // and the boolean from isSelected decides the highlight.
                        if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                            itemView.setBackgroundColor(colorHighlight)
                        } else {
                            itemView.setBackgroundColor(0)
                        }
                    }
                } else if (adapterPosition != -1) {
                    activity.presenter.notifyPresenterOfItemClick(list[adapterPosition])
                }
            }
            itemView.setOnLongClickListener {
                // Every long click starts the action mode and notifies the presenter, even when
                // the position is -1; only the highlight step is skipped then.
                deleteActionMenu.startActionMode()
                activity.presenter.notifyPresenterOfContextListCreated()
                if (adapterPosition != -1) {
                    if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                        itemView.setBackgroundColor(colorHighlight)
                    } else {
                        itemView.setBackgroundColor(0)
                    }
                }
                true
            }
            itemCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    strikeThroughView.visibility = View.VISIBLE
                } else {
                    strikeThroughView.visibility = View.INVISIBLE
                }
                // Only changes made while onBind is false reach the presenter, which stops binding
                // from echoing the stored state back as an edit.
                if (!onBind && adapterPosition != -1) {
                    activity.presenter.notifyPresenterOfCheckBoxChange(isChecked, list[adapterPosition])
                }
            }




        }


    }
}
