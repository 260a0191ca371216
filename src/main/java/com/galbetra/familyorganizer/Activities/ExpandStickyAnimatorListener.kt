/*
 * Handles the expand animation of a sticky: at start the edit field is shown fully transparent,
 * and at end the static text is hidden, the outer list scrolls the sticky near the top, the
 * keyboard opens and outer scrolling is locked until the collapse listener re-enables it.
 */
package com.galbetra.familyorganizer.Activities

import android.animation.Animator
import android.view.View
import android.widget.EditText
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.MainOutterRecyclerAdapter
import com.galbetra.familyorganizer.Models.StickyMainModel

class ExpandStickyAnimatorListener(
    val viewHolder: MainInnerRecyclerAdapter.ViewHolderSticky,
    val activity: MainActivity,
    val outterViewHolder: MainOutterRecyclerAdapter.ViewHolder,
    val stickyMainModel: StickyMainModel
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        viewHolder.editText.setVisibility(View.VISIBLE)
        viewHolder.editText.alpha = 0.0f
    }

    override fun onAnimationEnd(animation: Animator) {
        viewHolder.stickText.setVisibility(View.INVISIBLE)

        // Scroll the sticky to "under" the titlebar
        val scrollByAmount = viewHolder.stickyContainer.y.toInt() -
            activity.innerRecyclerTopPadding -
            activity.statusBarHeight -
            activity.stickyMarginTop

        outterViewHolder.nestedScroll.smoothScrollBy(0, 1)
        // The target is an absolute scroll position, not an offset: a container y of 400 with
        // padding 20, status bar 24 and margin 8 scrolls to 348.
        outterViewHolder.nestedScroll.smoothScrollTo(0, scrollByAmount)

        // Bring up the keyboard
        activity.showKeyboard(viewHolder.editText as EditText)

        // Disable scrolling of the outer list
        activity.setOutterScrollEnabled(false)

        // Both flags change only after the scroll, keyboard and lock steps have been issued.
        stickyMainModel.isExpanded = true
        stickyMainModel.isGoingToExpand = false
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
