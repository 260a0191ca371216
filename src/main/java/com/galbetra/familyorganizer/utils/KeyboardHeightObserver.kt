/*
 * Observer that receives a new keyboard height together with an orientation value.
 */
package com.galbetra.familyorganizer.utils

interface KeyboardHeightObserver {

    fun onKeyboardHeightChanged(height: Int, orientation: Int)
}
