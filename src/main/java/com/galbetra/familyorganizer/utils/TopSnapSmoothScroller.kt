/*
 * Smooth scroller that stops with the target view's top aligned to the start of the vertical list.
 */
package com.galbetra.familyorganizer.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearSmoothScroller

class TopSnapSmoothScroller(activity: AppCompatActivity) : LinearSmoothScroller(activity) {

    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START //snap to top
    }
}
