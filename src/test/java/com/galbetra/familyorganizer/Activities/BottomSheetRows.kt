package com.galbetra.familyorganizer.Activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.R
import org.robolectric.shadows.ShadowDialog

/**
 * Clicks a row of the bottom sheet that is showing (FittedBottomSheetDialog), after laying out its
 * list, which Robolectric does not do for a dialog on its own.
 */
internal fun clickBottomSheetRow(position: Int) {
    val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recyclerView_item_list)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
    list.layout(0, 0, 1080, list.measuredHeight)
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}
