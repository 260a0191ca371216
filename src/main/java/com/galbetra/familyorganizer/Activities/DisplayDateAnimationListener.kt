/*
 * Implements the view animation callbacks with empty bodies, so attaching it adds nothing at
 * start, end or repeat.
 */
package com.galbetra.familyorganizer.Activities

import android.view.animation.Animation

class DisplayDateAnimationListener : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
    }

    override fun onAnimationEnd(animation: Animation) {
    }

    override fun onAnimationRepeat(animation: Animation?) {
    }
}
