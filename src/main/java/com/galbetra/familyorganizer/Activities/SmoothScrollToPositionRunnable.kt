/*
 * Smoothly scrolls the main activity's outer list to the stored position; no bounds check happens
 * here, since ScrollAfterUpdateRunnable validates the position before posting it.
 */
package com.galbetra.familyorganizer.Activities

import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.R

class SmoothScrollToPositionRunnable(
    private val activity: MainActivity,
    private val toScrollToPosition: Int
) : Runnable {

    override fun run() {
        activity.findViewById<RecyclerView>(R.id.mainOutterRecyclerView).smoothScrollToPosition(toScrollToPosition)
    }
}
