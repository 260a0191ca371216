/*
 * Callback contract with one notification that loading has completed.
 */
package com.galbetra.familyorganizer.utils

interface LoadListener {
    fun onLoadCompleted()
}
