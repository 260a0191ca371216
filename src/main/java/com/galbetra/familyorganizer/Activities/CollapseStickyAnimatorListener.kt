/*
 * Handles the collapse animation of a sticky: at start it makes the sticky's text view visible but
 * fully transparent, and at end it re-enables outer scrolling, hides the edit field and clears
 * both expansion flags on the model.
 */
package com.galbetra.familyorganizer.Activities

import android.animation.Animator
import android.view.View
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter
import com.galbetra.familyorganizer.Models.StickyMainModel

class CollapseStickyAnimatorListener(
    val viewHolder: MainInnerRecyclerAdapter.ViewHolderSticky,
    val activity: MainActivity,
    val stickyMainModel: StickyMainModel
) : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
        viewHolder.stickText.visibility = View.VISIBLE
        viewHolder.stickText.alpha = 0.0f
    }

    override fun onAnimationEnd(animation: Animator) {
        // Undoes the outer-scroll lock that the expand listener sets.
        activity.setOutterScrollEnabled(true)
        viewHolder.editText.visibility = View.INVISIBLE
        stickyMainModel.isGoingToExpand = false
        stickyMainModel.isExpanded = false
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
