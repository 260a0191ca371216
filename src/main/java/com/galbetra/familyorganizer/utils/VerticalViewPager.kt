package com.galbetra.familyorganizer.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager

class VerticalViewPager : ViewPager {

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        // The majority of the magic happens here
        setPageTransformer(true, VerticalPageTransformer())
        // The easiest way to get rid of the overscroll drawing that happens on the left and right
        this.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * In our case, we're going to be doing a vertical view pager, so we need to swap the X and Y values of the MotionEvent.
     *
     * @param(ev) the [MotionEvent] to swap.
     * @return a swapped [MotionEvent].
     */
    private fun swapXY(ev: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()

        // Maps each axis onto the other. On a 1000×2000 view, a touch at (250, 1500) becomes (750,
        // 500).
        val newX = ev.y / height * width
        val newY = ev.x / width * height

        // The event is changed in place, and the same object is returned.
        ev.setLocation(newX, newY)

        return ev
    }

    /**
     * Utilize the [.swapXY] method to also swap the X and Y coordinates when intercepting touch events.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // A disabled pager neither intercepts nor consumes touches.
        if (!isEnabled) {
            return false
        }
        ev?.let { swapXY(it) }
        val intercepted = super.onInterceptTouchEvent(ev)
        ev?.let { swapXY(it) }
        return intercepted
    }

    /**
     * Handles touch events only while the pager is enabled.
     */
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (isEnabled) {
            super.onTouchEvent(ev?.let { swapXY(it) })
        } else {
            false
        }
    }

    /**
     * A simple [ViewPager.PageTransformer] that handles animating the pages vertically. In reality, this handles translating the horizontal horizontal
     * scrolling and re-orientating the pages.
     */
    private class VerticalPageTransformer : ViewPager.PageTransformer {

        /**
         * position is 0 for the centred page, -1 for one page before it and 1 for one page after
         * it.
         */
        override fun transformPage(view: View, position: Float) {
            when {
                position < -1.0f -> {
                    // This page is way off-screen to the left
                    view.alpha = 0.0f
                }
                position <= 1.0f -> {
                    // Calculate alpha. Position is decimal in [-1.0f, 1.0f]
                    view.alpha = 1.0f

                    // Counteract the default swipe
                    view.translationX = view.width * -position

                    // Set Y position to swipe in from top
                    val yPosition = position * view.height
                    view.translationY = yPosition

                } else -> {
                    // This page is way off-screen to the right
                    view.alpha = 0.0f
                }
            }
        }
    }
}
