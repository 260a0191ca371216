/*
 * Scrolls the outer day list in two stages: it jumps instantly to a start position, then 50 ms
 * later posts a smooth scroll to the target. Before jumping it turns off the activity's
 * scroll-to-position flag and asks the presenter to fade the display date for the given direction.
 */
package com.galbetra.familyorganizer.Activities

import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Models.MainDayModel
import com.galbetra.familyorganizer.R

class ScrollAfterUpdateRunnable(
    private val activity: MainActivity,
    private val fromScrollToPosition: Int,
    private val mainDayModelList: ArrayList<MainDayModel>,
    private val toScrollToPosition: Int,
    private val scrollDirection: Int
) : Runnable {

    override fun run() {
        if(!activity.isFinishing) {
            // Either index outside the day list, such as -1 or one equal to its size, aborts
            // before any state changes.
            if(fromScrollToPosition < 0 || fromScrollToPosition >= mainDayModelList.size) {
                return
            }

            if(toScrollToPosition < 0 || toScrollToPosition >= mainDayModelList.size) {
                return
            }

            // Fade the display date for the smooth scroll
            activity.scrollToPositionEnabled = false
            activity.mainPresenter.animateAlphaOfDisplayDateForSmoothScroll(scrollDirection)

            // Immediately scroll to the start position
            activity.findViewById<RecyclerView>(R.id.mainOutterRecyclerView).scrollToPosition(fromScrollToPosition)

            // Queue smooth scroll
            activity.findViewById<RecyclerView>(R.id.mainOutterRecyclerView)
                .postDelayed(SmoothScrollToPositionRunnable(activity, toScrollToPosition), 50)
        }
    }
}
