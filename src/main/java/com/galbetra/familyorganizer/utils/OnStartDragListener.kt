/*
 * Callback contract that receives the RecyclerView view holder whose drag is starting.
 */
package com.galbetra.familyorganizer.utils

import androidx.recyclerview.widget.RecyclerView

interface OnStartDragListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
