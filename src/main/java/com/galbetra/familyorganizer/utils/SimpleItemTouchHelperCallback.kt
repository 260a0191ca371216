/*
 * Drives long-press drag reordering for a RecyclerView, where items move only up or down and
 * swiping is off. During a gesture, onMove shifts the dragged element through the adapter's list
 * by adjacent swaps, for the two checklist adapter types only, and notifies the adapter of each
 * step. Meanwhile dragFrom, dragTo and firstPosition record where the gesture began, where it is
 * now and the last upward target. clearView runs when the gesture ends and reports one position
 * through ItemTouchHelperAdapter.onItemClear if the item ended up elsewhere. It then resets the
 * three fields to -1.
 */
package com.galbetra.familyorganizer.utils

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.CheckListItemRecyclerViewAdapter
import com.galbetra.familyorganizer.Adapters.CheckListRecyclerViewAdapter
import java.util.Collections

class SimpleItemTouchHelperCallback(var adapter: RecyclerView.Adapter<*>) : ItemTouchHelper.Callback() {
    var dragFrom = -1
    var dragTo = -1
    var firstPosition = -1
    var isCleared = false

    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    override fun getMovementFlags(recyclerView: RecyclerView,
                                  viewHolder: RecyclerView.ViewHolder): Int {
        val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean {
        val fromPosition = viewHolder.adapterPosition
        val toPosition = target.adapterPosition
        if (fromPosition > toPosition) {
            firstPosition = toPosition
        }
        if (dragFrom == -1) {
            dragFrom = fromPosition
        }
        dragTo = toPosition
        // Adjacent swaps keep the other items in order: moving 2 to 5 swaps (2,3), (3,4), (4,5),
        // shifting items 3 to 5 up by one.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                if (adapter is CheckListRecyclerViewAdapter) {
                    Collections.swap((adapter as CheckListRecyclerViewAdapter).list, i, i + 1)
                } else if (adapter is CheckListItemRecyclerViewAdapter) {
                    Collections.swap((adapter as CheckListItemRecyclerViewAdapter).list, i, i + 1)
                }
            }
        } else {
            // Moving 5 to 2: i runs 5, 4, 3, swapping (5,4), (4,3), (3,2).
            var i = fromPosition
            val length = toPosition + 1
            while (i >= length) {
                if (adapter is CheckListRecyclerViewAdapter) {
                    Collections.swap((adapter as CheckListRecyclerViewAdapter).list, i, i - 1)
                } else if (adapter is CheckListItemRecyclerViewAdapter) {
                    Collections.swap((adapter as CheckListItemRecyclerViewAdapter).list, i, i - 1)
                }
                i--
            }
        }
        adapter.notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    override fun clearView(recyclerView: RecyclerView,
                           viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        if (dragFrom != -1 && dragTo != -1 && dragFrom != dragTo) {
            isCleared = true
            // Reordering task is added here

            if (firstPosition != -1 && firstPosition <= dragTo && firstPosition < dragFrom) {
                if (adapter is ItemTouchHelperAdapter) (adapter as ItemTouchHelperAdapter).onItemClear(firstPosition)
            } else {
                if (adapter is ItemTouchHelperAdapter) (adapter as ItemTouchHelperAdapter).onItemClear(Math.max(dragFrom, dragTo))
            }
        }
        // All three are chained to -1, so the next gesture's first onMove sets dragFrom afresh.
        firstPosition = -1
        dragFrom = firstPosition
        dragTo = dragFrom
    }

}
