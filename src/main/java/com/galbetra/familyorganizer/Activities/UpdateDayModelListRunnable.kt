/*
 * Jumps the outer day list to a new position and updates the display date from that day's model,
 * doing nothing if the activity is finishing or the index is out of range. When an expandable
 * sticky is flagged, it finds the current outer view holder and posts to that holder's inner list
 * a block that notifies the presenter.
 */
package com.galbetra.familyorganizer.Activities

import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Models.MainDayModel
import com.galbetra.familyorganizer.R

class UpdateDayModelListRunnable(
    private val activity: MainActivity,
    private val newScrollToPostion: Int,
    private val mainDayModelList: List<MainDayModel>,
    private val hasExpandableSticky: Boolean
) : Runnable {

    override fun run() {
        if(!activity.isFinishing) {
            // An index of -1 or one equal to the list size returns before any scrolling or date
            // update.
            if(newScrollToPostion < 0 || newScrollToPostion >= mainDayModelList.size ) {
                return
            }
            activity.findViewById<RecyclerView>(R.id.mainOutterRecyclerView).scrollToPosition(newScrollToPostion)
            activity.updateAndAnimateDisplayDateIfNeeded(mainDayModelList[newScrollToPostion])

            if (hasExpandableSticky) {
                val outterViewHolder =
                    activity.findCurrentOutterViewHolder()
                outterViewHolder?.let {
                    outterViewHolder.recyclerView.post {
                        // Rechecked because the posted block runs later, when the activity may
                        // already be finishing.
                        if(!activity.isFinishing) {
                            activity.mainPresenter.notifyPresenterOfInnerRecyclerViewPost(
                                outterViewHolder
                            )
                        }
                    }
                }
            }
        }
    }
}
