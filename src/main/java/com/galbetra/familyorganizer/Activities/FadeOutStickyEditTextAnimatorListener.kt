package com.galbetra.familyorganizer.Activities

import android.animation.Animator
import com.galbetra.familyorganizer.Adapters.MainInnerRecyclerAdapter

class FadeOutStickyEditTextAnimatorListener(
    val mainInnerRecyclerAdapter: MainInnerRecyclerAdapter,
    val adapterPosition: Int,
    val activity: MainActivity
) : Animator.AnimatorListener {
    /**
     * The item is removed only once the fade ends. adapterPosition was fixed when this listener
     * was built and must still point at the same item. Outer scrolling is turned back on
     * afterwards.
     */
    override fun onAnimationEnd(animation: Animator) {
        mainInnerRecyclerAdapter.dataModelList.removeAt(adapterPosition)
        mainInnerRecyclerAdapter.notifyItemRemoved(adapterPosition)
        activity.setOutterScrollEnabled(true)
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
