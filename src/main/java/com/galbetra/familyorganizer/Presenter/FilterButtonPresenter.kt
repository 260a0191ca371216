/*
 * Drives a filter screen of round member buttons that fan out from one main button. On create it
 * settles the ad view, loads family members, sorts them, keeps the first eight and asks the
 * activity to inflate a button for each; the activity passes each new card back through
 * notifyPresenterOfFabAddition. After the first layout pass each card is shifted onto the main
 * button, and its shift is stored so it can spring back out. A tap on a member, a tap on the main
 * button or a back press saves the filter choice if there is one, collapses the cards and finishes
 * the activity. floatingImageViews and imageViewOffsets on the activity are parallel lists matched
 * by index.
 */
package com.galbetra.familyorganizer.Presenter

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import android.widget.RelativeLayout

import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdView
import com.galbetra.familyorganizer.Activities.FilterButtonActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels

/**
 * Values are passed through dpToPixels before being used as card elevation.
 */
class FilterButtonPresenter(val activity: FilterButtonActivity) {
    companion object {
        val STANDARD_ELEVATION_FOR_CLOSE_BUTTON_IN_PIXELS = 9
        val SELECTED_ELEVATION_IN_PIXELS = 10
    }

    private val localDataSource = LocalDataSource.getInstance(activity.applicationContext)
    private val dbDataSource = DBDataSource.getInstance(activity.applicationContext)
    private var fab_open: Animation = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.fab_open)
    private var fab_close: Animation = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.fab_close)
    private var rotate_forward: Animation = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.rotate_forward)
    private var rotate_backward: Animation = AnimationUtils.loadAnimation(activity.applicationContext, R.anim.rotate_backward)
    private val slideUp: Animation = AnimationUtils.loadAnimation(activity, R.anim.animator_slide_up)
    private val slideDown: Animation = AnimationUtils.loadAnimation(activity, R.anim.animator_slide_down)
    private val TRANSLATION_Y: String = "translationY"

    init {
        rotate_backward.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
            }

            override fun onAnimationStart(animation: Animation) {
            }
        })
    }

    fun notifyPresenterOfOnCreateCompleted() {
        val mustShow = localDataSource.mustShowAds()
        if (mustShow) {
            // INVISIBLE hides the ad but keeps its space in the layout. The same flag is also
            // passed to each inflateFab call.
            activity.findViewById<AdView>(R.id.blankAdLayout).visibility = View.INVISIBLE
        } else {
            activity.notifyViewOfNoAd();
        }
        val members = dbDataSource.allFamilyMembersAndBitmapFromCompletedProfiles
        val memberList = members.values.toMutableList()
        memberList.sortWith(FamilyMemberOrderingComparator())
        val count = memberList.size
        val filteredFams = mutableListOf<FamilyMember>()
        // Keeps at most eight members. For example, 11 sorted members give the first eight, and
        // with no members the range 0..-1 is empty, so no buttons are made.
        for (i in 0..count - 1) {
            if (i < 8) {
                filteredFams.add(memberList[i])
            }
        }
        for (fam in filteredFams) {
            activity.inflateFab(mustShow, fam)
        }
        val fab = activity.findViewById<CardView>(R.id.fab)
        fab.cardElevation = dpToPixels(STANDARD_ELEVATION_FOR_CLOSE_BUTTON_IN_PIXELS, activity)
        activity.findViewById<CardView>(R.id.fab).startAnimation(rotate_forward)
        // Stays true through the expand animation and is set back to false only when the collapse
        // animation ends.
        activity.isFabOpen = true

    }


    fun notifyPresenterOfPreDrawComplete(listener: ViewTreeObserver.OnPreDrawListener) {
        // The listener is removed first so that this set-up runs once; on a later pre-draw it
        // would add a second offset for each view.
        activity.findViewById<RelativeLayout>(R.id.rootLayout).viewTreeObserver.removeOnPreDrawListener(
                listener)
        // Move each button onto the main fab and remember its offset
        for (i in activity.floatingImageViews) {
            // If the main button sits at y 900 and a card at y 600, the offset is 300, which moves
            // the card down onto the main button.
            val diff = activity.findViewById<CardView>(R.id.fab).y -
                    i.y
            i.translationY = diff
            // Offsets are added in the same order as floatingImageViews, so index i in both lists
            // refers to the same card.
            activity.imageViewOffsets.add(diff)
        }
        expandFabs()
    }

    fun notifyPresenterOfMainFabClicked() {
        // Replaces any member id saved by an earlier pick.
        localDataSource.filterMemberId = "";
        activity.findViewById<CardView>(R.id.fab).cardElevation = dpToPixels(SELECTED_ELEVATION_IN_PIXELS, activity)
        finalizeClose()
    }

    fun notifyPresenterOfBackButtonPress() {
        finalizeClose()
    }

    private fun finalizeClose() {
        collapseFabs()
        activity.findViewById<CardView>(R.id.fab).startAnimation(rotate_backward)
    }

    /**
     * Only the card is stored. Its order here fixes its index in the offset list that is built at
     * pre-draw.
     */
    fun notifyPresenterOfFabAddition(cardView: CardView, member: FamilyMember) {
        activity.floatingImageViews.add(cardView)

    }

    private fun expandFabs() {
        val animatorSet = AnimatorSet()
        val animators = mutableListOf<Animator>()

        val floatingImageViews = activity.floatingImageViews
        val imageViewOffsets = activity.imageViewOffsets
        // Needs imageViewOffsets to hold at least one entry per view, or the indexing throws.
        for (i in activity.floatingImageViews.indices) {
            val animator = createExpandAnimator(floatingImageViews[i], imageViewOffsets[i])
            animators.add(animator)
        }
        animatorSet.playTogether(animators)
        animatorSet.start()
    }

    private fun collapseFabs() {

        val animatorSet = AnimatorSet()
        val animators = mutableListOf<Animator>()

        val floatingImageViews = activity.floatingImageViews
        val imageViewOffsets = activity.imageViewOffsets
        for (i in activity.floatingImageViews.indices) {
            val animator = createCollapseAnimator(floatingImageViews[i], imageViewOffsets[i])
            animators.add(animator)
        }
        animatorSet.playTogether(animators)
        // The activity is finished only after every card has slid back, so the exit animation
        // follows the collapse.
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                activity.isFabOpen = false
                activity.finishActivityWithAnimation()
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }
        })
        animatorSet.start()


    }

    private fun createExpandAnimator(view: View, offset: Float): Animator {
        // Runs from the stored offset back to 0, which is the card's laid-out place, with a slight
        // overshoot past it.
        val animator = ObjectAnimator.ofFloat(view, TRANSLATION_Y, offset, 0f)
                .setDuration(
                        activity.resources.getInteger(android.R.integer.config_mediumAnimTime)
                                .toLong())
        animator.interpolator = OvershootInterpolator(1.2f)
        return animator
    }

    private fun createCollapseAnimator(view: View, offset: Float): Animator {
        // This is the reverse of the expand animation: it runs from 0 to the offset, which ends
        // with the card over the main button. It uses the shorter system duration.
        return ObjectAnimator.ofFloat(view, TRANSLATION_Y, 0f, offset)
                .setDuration(
                        activity.resources.getInteger(android.R.integer.config_shortAnimTime)
                                .toLong())
    }

    fun notifyPresenterOfButtonClick(button: CardView) {
        // The cast throws ClassCastException if the card's tag is not a FamilyMember.
        val mem = button.tag  as FamilyMember
        button.cardElevation = dpToPixels(SELECTED_ELEVATION_IN_PIXELS,activity)
        localDataSource.filterMemberId = mem._id
        finalizeClose()
    }
}
