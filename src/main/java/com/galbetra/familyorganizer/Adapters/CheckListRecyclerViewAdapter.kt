/*
 * Shows the checklists in a RecyclerView, with a name, an item count and a completion mark for
 * each. Row taps and long taps go through a DeleteActionMenu in multi-select mode, or else to the
 * activity's presenter, and the adapter supplies the menu with its list and with the lists to
 * delete. A tap on the check mark picks one of three activity dialogs from the list's item count
 * and completion flag.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.CheckListActivity
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.ShoppingList
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.inflate
import com.galbetra.familyorganizer.utils.DeleteActionListener
import com.galbetra.familyorganizer.utils.DeleteActionMenu
import com.galbetra.familyorganizer.utils.ItemTouchHelperAdapter

class CheckListRecyclerViewAdapter(val activity: CheckListActivity) :
        RecyclerView.Adapter<CheckListRecyclerViewAdapter.ViewHolder>(), ItemTouchHelperAdapter, DeleteActionListener {


    var list = mutableListOf<ShoppingList>()

    /**
     * The two drawables are loaded once and shared by every row, so binding only swaps references.
     */
    private val checkedDrawable = activity.getDrawable(R.drawable.shoppinglist_checked)
    private val uncheckedDrawable = activity.getDrawable(R.drawable.shoppinglist_unchecked)


    private val colorHighlight: Int = ContextCompat.getColor(activity, R.color.colorHighlightShopping)
    private var deleteActionMenu = DeleteActionMenu(activity as AppCompatActivity, this)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val shoppingList = list[position]

        // Both branches set the background on the inner layout, so a recycled row never keeps
        // another list's highlight.
        if (deleteActionMenu.containsIndex(position)) {
            holder.layout.setBackgroundColor(colorHighlight)
        } else {
            holder.layout.setBackgroundColor(0)
        }

        // populate list
        holder.name.text = shoppingList.shoppingListName
        // The count is converted to text explicitly, because an Int passed to setText would be
        // taken as a string resource id.
        holder.items.text = shoppingList.itemCount.toString()
        if (shoppingList.isCompleted) {
            holder.check.setImageDrawable(checkedDrawable)
        } else {
            holder.check.setImageDrawable(uncheckedDrawable)
        }


    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        return ViewHolder(parent.inflate(R.layout.list_item_checklist, false))
    }


    override fun getItemCount(): Int {
        return list.size
    }





    /**
     * Ends any open multi-select mode before the presenter is told where the drag finished.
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
     * Safe only while getAdapterList returns this adapter's ShoppingList entries, which is all the
     * menu is given.
     */
    override fun baseModelToRemove(baseModel: BaseModel) {
        activity.presenter.notifyPresenterOfListItemToDelete(baseModel as ShoppingList)
    }


    inner class ViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val name = item.findViewById<TextView>(R.id.checkListNameTextView)
        val items = item.findViewById<TextView>(R.id.itemNumberTextView)
        val check = item.findViewById<ImageView>(R.id.checkMark)
        val layout = item.findViewById<RelativeLayout>(R.id.layout)

        init {

            itemView.setOnLongClickListener {

                // Starts the action mode and notifies the presenter before the tapped row's
                // selection is checked, so even the first long press can highlight that row.
                deleteActionMenu.startActionMode()
                activity.presenter.notifyPresenterOfContextListCreated()
                if (adapterPosition != -1) {
                    if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                        layout.setBackgroundColor(colorHighlight)
                    } else {
                        layout.setBackgroundColor(0)
                    }
                }
                true
            }

            itemView.setOnClickListener {
                if (deleteActionMenu.isInMultiSelectMode) {
                    // A position of -1 means the holder has no bound row; the click is then
                    // ignored instead of reading list.
                    if (adapterPosition != -1) {
                        if (deleteActionMenu.isSelected(adapterPosition, list[adapterPosition])) {
                            layout.setBackgroundColor(colorHighlight)
                        } else {
                            layout.setBackgroundColor(0)
                        }
                    }
                } else if (adapterPosition != -1) {
                    activity.presenter.notifyPresenterOfItemClick(list[adapterPosition])
                }
            }

            // Picks a dialog from the item count and the completion flag: a count of 0 with
            // isCompleted false shows the empty-list dialog; a count of 0 with isCompleted true
            // shows the uncheck dialog; any count above 0 shows the check-all dialog whatever the
            // flag, so a count of 3 with isCompleted true still offers check-all.
            check.setOnClickListener {
                if (adapterPosition == -1) return@setOnClickListener
                if (list[adapterPosition].itemCount == 0 && !list[adapterPosition].isCompleted) {
                    activity.displayEmptyListDialog()

                } else {
                    if (list[adapterPosition].itemCount == 0) {
                        activity.displayUnCheckItemsDialog(list[adapterPosition])
                    } else {
                        activity.displayCheckAllItemsDialog(list[adapterPosition])
                    }

                }


            }


        }
    }
}
