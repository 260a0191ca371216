/*
 * Holds one flag that setHorizontalScrollEnabled sets and canScrollHorizontally reads on each
 * scroll check.
 */
package com.galbetra.familyorganizer.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * A LinearLayoutManager whose horizontal scrolling can be switched off.
 */
class CustomLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {

    private var horizontalScrollAllowed = true

    fun setHorizontalScrollEnabled(enabled: Boolean) {
        horizontalScrollAllowed = enabled
    }

    override fun canScrollHorizontally(): Boolean {
        // Both conditions must hold, so enabling the flag cannot add horizontal scrolling to a
        // vertical layout.
        return horizontalScrollAllowed && super.canScrollHorizontally()
    }
}
