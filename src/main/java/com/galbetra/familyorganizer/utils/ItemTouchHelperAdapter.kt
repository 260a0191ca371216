/*
 * Adapter callback with one method, given a position named topPosition.
 */
package com.galbetra.familyorganizer.utils

interface ItemTouchHelperAdapter {

    fun onItemClear(topPosition: Int)
}
