/*
 * Two callbacks a search view's host implements to hear when the view gains and loses focus.
 */
package com.galbetra.familyorganizer.utils

interface WalletSearchViewListener {

    fun onSearchViewFocus()

    fun onSearchViewLostFocus()
}
