package com.galbetra.familyorganizer.Models

interface NestedScrollListener {
    /**
     * @param overScrollAmount Negative here means we were at the bottom and is scrolling further down. Positive means we were at the top and are scrolling further up.
     */
    fun onNestedScroll(overScrollAmount: Float)
    /**
     * Carries no amount. Only onNestedScroll and onStopNestedScroll report over-scroll, using the
     * sign rule above.
     */
    fun onStartNestedScroll()
    fun onStopNestedScroll(overScrollAmount: Float)//Negative here means we were at the bottom and is scrolling further down. Positive means we were at the top and are scrolling further up.
}
