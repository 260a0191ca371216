package com.galbetra.familyorganizer.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.Window
import android.view.animation.OvershootInterpolator

object SLViewUtils {

    private const val DIALOG_ANIMATION_DURATION = 300L
    private const val DIALOG_START_SCALE = 0.8f

    /**
     * Opens the app's page in the Play Store app, or in the browser when no store app is there.
     */
    fun startGoogleRateActivity(activity: Activity) {
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
        val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName))
        try {
            if (doesImplicitActivityExist(activity, marketIntent)) {
                activity.startActivity(marketIntent)
            } else if (doesImplicitActivityExist(activity, webIntent)) {
                activity.startActivity(webIntent)
            }
        } catch (e: ActivityNotFoundException) {
            // The resolved activity went away between the check and the start.
        }
    }

    fun doesImplicitActivityExist(context: Context, intent: Intent): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }

    /**
     * Shows the dim view, fading it in while the status bar goes from fromColor to toColor.
     */
    fun generateAnimationSetForDimFadeIn(view: View, fromColor: Int, toColor: Int, duration: Long, window: Window): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f),
            generateStatusBarColorAnimator(window, fromColor, toColor)
        )
        animatorSet.duration = duration
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                view.visibility = View.VISIBLE
            }
        })
        return animatorSet
    }

    /**
     * Fades the dim view out while the status bar goes from fromColor to toColor. The view is GONE
     * at the end.
     */
    fun generateAnimationSetForDimFadeOut(view: View, fromColor: Int, toColor: Int, duration: Long, window: Window): AnimatorSet {
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            ObjectAnimator.ofFloat(view, View.ALPHA, 0f),
            generateStatusBarColorAnimator(window, fromColor, toColor)
        )
        animatorSet.duration = duration
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                view.visibility = View.GONE
            }
        })
        return animatorSet
    }

    private fun generateStatusBarColorAnimator(window: Window, fromColor: Int, toColor: Int): ValueAnimator {
        val colorAnimator = ValueAnimator.ofArgb(fromColor, toColor)
        colorAnimator.addUpdateListener { window.statusBarColor = it.animatedValue as Int }
        return colorAnimator
    }

    /**
     * Fades the view's alpha to 1. A negative startDelay means no delay.
     */
    fun generateAnimatorForFadeIn(view: View, duration: Long, startDelay: Long): Animator {
        return generateAlphaAnimator(view, 1f, duration, startDelay)
    }

    /**
     * Fades the view's alpha to 0. A negative startDelay means no delay.
     */
    fun generateAnimatorForFadeOut(view: View, duration: Long, startDelay: Long): Animator {
        return generateAlphaAnimator(view, 0f, duration, startDelay)
    }

    private fun generateAlphaAnimator(view: View, toAlpha: Float, duration: Long, startDelay: Long): Animator {
        val animator = ObjectAnimator.ofFloat(view, View.ALPHA, toAlpha)
        animator.duration = duration
        if (startDelay > 0) {
            animator.startDelay = startDelay
        }
        return animator
    }

    /**
     * Makes the dialog view visible and lets it grow in with a slight overshoot.
     */
    fun startDialogWithBounceAnimation(dialogView: View, context: Context) {
        generateBounceAnimator(dialogView).start()
    }

    /**
     * The bounce of startDialogWithBounceAnimation, with the dim view fading in at the same time.
     */
    fun startDialogWithFadeInAndBounceAnimation(dialogView: View, dimView: View, context: Context) {
        val fadeIn = ObjectAnimator.ofFloat(dimView, View.ALPHA, 0f, 1f)
        fadeIn.duration = DIALOG_ANIMATION_DURATION
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(fadeIn, generateBounceAnimator(dialogView))
        animatorSet.start()
    }

    private fun generateBounceAnimator(dialogView: View): Animator {
        dialogView.scaleX = DIALOG_START_SCALE
        dialogView.scaleY = DIALOG_START_SCALE
        dialogView.alpha = 0f
        dialogView.visibility = View.VISIBLE
        val scale = ObjectAnimator.ofPropertyValuesHolder(
            dialogView,
            PropertyValuesHolder.ofFloat(View.SCALE_X, DIALOG_START_SCALE, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, DIALOG_START_SCALE, 1f)
        )
        scale.interpolator = OvershootInterpolator()
        val bounce = AnimatorSet()
        bounce.playTogether(scale, ObjectAnimator.ofFloat(dialogView, View.ALPHA, 0f, 1f))
        bounce.duration = DIALOG_ANIMATION_DURATION
        return bounce
    }
}
