package com.galbetra.familyorganizer.Activities

import android.animation.Animator
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter

class FadeOutStickyEditTextAnimatorListener(
    val mainInnerRecyclerAdapter: MainInnerRecyclerAdapter,
    val adapterPosition: Int,
    val activity: MainActivity
) : Animator.AnimatorListener {
    private val fadingItem = mainInnerRecyclerAdapter.dataModelList.getOrNull(adapterPosition)

    /**
     * The item is removed only once the fade ends. The item at adapterPosition is captured when
     * this listener is built and its current position is looked up again here. Outer scrolling
     * is turned back on afterwards.
     */
    override fun onAnimationEnd(animation: Animator) {
        val currentPosition = mainInnerRecyclerAdapter.dataModelList.indexOfFirst { it === fadingItem }
        if (currentPosition >= 0) {
            mainInnerRecyclerAdapter.dataModelList.removeAt(currentPosition)
            mainInnerRecyclerAdapter.notifyItemRemoved(currentPosition)
        }
        activity.setOutterScrollEnabled(true)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
