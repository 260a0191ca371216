/*
 * Callback that FittedBottomSheetDialog runs when its delete row is tapped.
 */
package com.galbetra.familyorganizer.utils

interface DeleteItemBottomSheetListener {
    fun onDeleteItem()
}
