/*
 * Mirrors a user's drag on the actor pager onto the target pager with fake drags. Drag start
 * records scrollX and begins a fake drag, each scroll feeds the pixel change, and idle ends it.
 * Page selection sets the target page directly. Events are ignored while the actor itself is being
 * fake-dragged.
 */
package com.galbetra.familyorganizer.utils

import androidx.viewpager.widget.ViewPager

class ViewPagerScrollSync(var actor: ViewPager, var target: ViewPager) : ViewPager.OnPageChangeListener {
        private var lastScrollX = 0

        init {
            actor.addOnPageChangeListener(this)
        }

        override fun onPageScrollStateChanged(state: Int) {
            if (actor.isFakeDragging) return
            when (state) {
                ViewPager.SCROLL_STATE_DRAGGING -> {
                    lastScrollX = actor.scrollX
                    target.beginFakeDrag()
                }

                ViewPager.SCROLL_STATE_IDLE -> {
                    target.endFakeDrag()
                }
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            if (actor.isFakeDragging) return
            if (target.isFakeDragging) {
                val scrollX = actor.scrollX
                // fakeDragBy takes a finger offset, opposite to scroll: the actor scrolling from
                // 100 to 130 gives fakeDragBy(-30).
                target.fakeDragBy((lastScrollX - scrollX).toFloat())
                lastScrollX = scrollX
            }
        }

        override fun onPageSelected(position: Int) {
            if (actor.isFakeDragging) {
                return
            }
            if (!target.isFakeDragging) {
                target.currentItem = position
            }
        }
    }
