/*
 * Declares a callback that receives an integer amount when a selection changes.
 */
package com.galbetra.familyorganizer.utils.CustomCalendarDialog

interface OnSelectionChangeListener {
    fun selectionChanged(amount: Int)
}
