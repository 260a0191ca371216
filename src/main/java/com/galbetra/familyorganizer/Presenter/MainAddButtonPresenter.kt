package com.galbetra.familyorganizer.Presenter

import android.animation.ObjectAnimator
import android.content.Intent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import com.galbetra.familyorganizer.Activities.MainAddButtonActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.setMinute
import com.galbetra.familyorganizer.setSeconds
import com.galbetra.familyorganizer.year
import com.galbetra.familyorganizer.month
import com.galbetra.familyorganizer.day

import java.util.Calendar
import java.util.Date

private val TRANSLATION_X = DynamicAnimation.TRANSLATION_X
private val TRANSLATION_Y = DynamicAnimation.TRANSLATION_Y
private val ALPHA = "alpha"
private val ROTATION = "rotation"

class MainAddButtonPresenter(val activity: MainAddButtonActivity) {
    /**
     * Holds the rotation started by the latest setupAnimatorForCancel call.
     */
    internal var cancelAnimator: ObjectAnimator? = null
    /**
     * Only fade-in and cancel-rotation animators are appended here. Spring and collapse animations
     * are not kept.
     */
    internal var animatorSet = ArrayList<ObjectAnimator>()
    private var startVelocity = 70f
    /**
     * Counts startAnimatorForXY calls made so far by this presenter and feeds that method's
     * duration formula.
     */
    private var durationMultiplierCounter: Int? = 0

    /**
     * Both data sources are fetched with the application context, not the activity.
     */
    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)
    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)
    /**
     * Holds two labels, expense first and credit second.
     */
    val walletBottomSheetOptions: Array<String>
    init {
        walletBottomSheetOptions = arrayOf(activity.getString(R.string.bottom_sheet_expense), activity.getString(R.string.bottom_sheet_credit))
        Date(activity.intent.getLongExtra("date", 0L))
    }

    /**
     * Both springs start at the gap between this view and the cancel icon and settle to
     * translation 0. A damping ratio of 0.7 is below 1, so the motion overshoots slightly before
     * resting.
     */
    fun setupSpringAnimatorForXY(imageView: ImageView, cancelImageView: ImageView) {
        val anim = SpringAnimation(imageView, TRANSLATION_X, 0f)
        anim.setStartValue(calculateDiffInXFromCancelImageView(imageView, cancelImageView))
        anim.spring.dampingRatio = 0.7f
        anim.spring.stiffness = SpringForce.STIFFNESS_LOW
        anim.setStartVelocity(1f)
        anim.animateToFinalPosition(0f)

        val anim2 = SpringAnimation(imageView, TRANSLATION_Y, 0f)
        anim2.setStartValue(calculateDiffInYFromCancelImageView(imageView, cancelImageView))
        anim2.spring.dampingRatio = 0.7f
        anim2.spring.stiffness = SpringForce.STIFFNESS_LOW
        anim2.setStartVelocity(1f)
        anim2.animateToFinalPosition(0f)

        imageView.visibility = View.VISIBLE

        //animate opacity at the same time
        setupFadeAnimatorFor(imageView)
    }

    /**
     * Animates translation up to the gap, so the icon moves over the cancel icon. Durations are
     * 200 ms on the first call, 250 on the second and 350 on the fourth. The 150 ms fade returned
     * here ends before the movement does, and the caller can listen on it.
     */
    fun startAnimatorForXY(imageView: ImageView, cancelImageView: ImageView): ObjectAnimator {
        // each successive call runs 50 ms longer
        var duration= 200L + durationMultiplierCounter!! *50
        durationMultiplierCounter = durationMultiplierCounter?.plus(1)
        val anim = ObjectAnimator.ofFloat(imageView, "translationX",
                calculateDiffInXFromCancelImageView(imageView, cancelImageView))
        anim.duration = duration
        anim.start()

        val anim2 = ObjectAnimator.ofFloat(imageView, "translationY",
                calculateDiffInYFromCancelImageView(imageView, cancelImageView))
        anim2.duration = duration
        anim2.start()

        val anim3 = ObjectAnimator.ofFloat(imageView, ALPHA, 1f, 0f)
        anim3.duration = 150
        anim3.start()

        return anim3
    }

    /**
     * Fades the view from fully transparent to opaque and records the animator in animatorSet.
     */
    fun setupFadeAnimatorFor(imageView: ImageView) {
        val anim = ObjectAnimator.ofFloat(imageView, ALPHA, 0f, 1f)
        anim.duration = 250
        anim.interpolator = AccelerateInterpolator()
        anim.start()
        animatorSet.add(anim)
    }

    /**
     * Turns the cancel icon 45 degrees. OvershootInterpolator(3f) swings it past 45 before it
     * settles.
     */
    fun setupAnimatorForCancel(cancelImageView: ImageView) {
        val anim = ObjectAnimator.ofFloat(cancelImageView, ROTATION, 0f, 45f)
        anim.duration = 400
        anim.interpolator = OvershootInterpolator(3f)
        anim.start()
        cancelAnimator = anim
        animatorSet.add(anim)
    }

    /**
     * View.x already includes translationX. Cancel at x 900 and view at x 600 give 300.
     */
    fun calculateDiffInXFromCancelImageView(v: View, cancelImageView: ImageView): Float {
        return cancelImageView.x - v.x
    }

    fun calculateDiffInYFromCancelImageView(v: View, cancelImageView: ImageView): Float {
        return cancelImageView.y - v.y
    }

    fun notifyPresenterOfNewEventClick() {
        val newSchedule = dbDataSource.createNewSchedule()
        // If the "date" extra is missing, the default 0L gives Date(0), not the current time.
        val startEndGMTPair = getStartEndTimeForNewSchedule(Date(activity.intent.getLongExtra("date", 0L)))
        newSchedule.startGMT = startEndGMTPair.first
        newSchedule.endGMT = startEndGMTPair.second
        activity.startEventDialog(newSchedule)
    }

    /**
     * Today: both times hang off the current hour. At 13:27, start is 17:00 and end is 18:00. Any
     * other day: HOUR_OF_DAY is set to 9 and 10, a one-hour span.
     */
    private fun getStartEndTimeForNewSchedule(d: Date): Pair<Date, Date> {
        val startCal = getCalendarInstance(d)
        val endCal = getCalendarInstance(d)
        if (CgUtils.areSameDay(startCal.time,Date())) { //today
            startCal.time = Date()
            endCal.time = Date()
            endCal.setMinute(0)
            endCal.setSeconds(0)
            startCal.setMinute(0)
            startCal.setSeconds(0)
            // Late in the day the hours roll into tomorrow. At 22:30 the start becomes 02:00 and
            // the end 03:00 the next day.
            startCal.add(Calendar.HOUR, 4)
            endCal.add(Calendar.HOUR, 5)
        }else{
            endCal.setMinute(0)
            endCal.setSeconds(0)
            startCal.setMinute(0)
            startCal.setSeconds(0)
            startCal.set(Calendar.HOUR_OF_DAY, 9)
            endCal.set(Calendar.HOUR_OF_DAY, 10)
        }
        return Pair(startCal.time, endCal.time)
    }

    fun notifyPresenterOfNewTodoClick() {
        val newTodo = dbDataSource.createNewToDo()
        // Like a new schedule, a missing "date" extra falls back to Date(0).
        newTodo.dueGMT = getDueTimeForTodo(Date(activity.intent.getLongExtra("date", 0L)))
        activity.startTodoDialog(newTodo)
    }

    /**
     * Same rule as a new schedule's start time. At 13:27 today the due time is 17:00. Otherwise
     * HOUR_OF_DAY is set to 9.
     */
    private fun getDueTimeForTodo(d: Date): Date {
        val dueCal = getCalendarInstance(d)
        if (CgUtils.areSameDay(dueCal.time,Date())) { //today
            dueCal.time = Date()
            dueCal.setMinute(0)
            dueCal.setSeconds(0)
            dueCal.add(Calendar.HOUR, 4)
        }else{
            dueCal.setMinute(0)
            dueCal.setSeconds(0)
            dueCal.set(Calendar.HOUR_OF_DAY, 9)
        }

        return dueCal.time
    }

    fun notifyPresenterOfWalletClick() {
        activity.showWalletBottomSheet()
    }

    fun notifyPresenterOfNewWalletExpenseClick() {
        val walletTransaction = dbDataSource.createNewWalletTransaction(true)
        walletTransaction.dateGMT = DateUtility.mergeDateAndTime(Date(activity.intent.getLongExtra("date", Date().time)), Date())
        activity.startWalletExpenseDialog(walletTransaction)
    }

    fun notifyPresenterOfNewWalletCreditClick() {
        val walletTransaction = dbDataSource.createNewWalletTransaction(false)
        // A credit follows the same dating as an expense, but createNewWalletTransaction gets
        // false instead of true.
        walletTransaction.dateGMT = DateUtility.mergeDateAndTime(Date(activity.intent.getLongExtra("date", Date().time)), Date())
        activity.startWalletCreditDialog(walletTransaction)
    }

    fun notifyPresenterOfNewJournalClick() {
        val newJournal = dbDataSource.createNewJournal()
        val date = Date(activity.intent.getLongExtra("date", 0L))
        // On today the journal keeps the exact current moment. On any other day it is set to
        // 08:00:00.000 of that day.
        if (CgUtils.areSameDay(date, Calendar.getInstance().time)) {
            newJournal.dateGMT = Date()
        }else {
            val journalCal = getCalendarInstance(date)
            journalCal.set(journalCal.year, journalCal.month, journalCal.day, 8, 0, 0)
            // The six-argument Calendar.set leaves milliseconds as they were, so they are cleared
            // here.
            journalCal.set(Calendar.MILLISECOND, 0)
            newJournal.dateGMT = journalCal.time
        }
        activity.startJournalDialog(newJournal)
    }

    fun notifyPresenterOfStickyClick() {
        // Finishes with a result rather than opening a dialog. The selected Date goes in as a
        // Serializable extra, and AVOID_DIM_ANIMATION is set to true.
        val result = Intent()
        val selectedDate = Date(activity.intent.getLongExtra("date", 0L))
        result.putExtra("AVOID_DIM_ANIMATION", true)
        result.putExtra(MainAddButtonActivity.RETURN_SELECTED_STICKY_DATE, selectedDate)
        activity.completeActivity(result)
    }

    fun notifyPresenterOfOnGlobalLayoutDrawn() {
        activity.notifyViewToShowBackgroundDim()
    }

    fun notifyPresenterOfOnCreate() {
        val statusBarHeightInPx = localDataSource.statusBarHeightInPx
        // A stored height of 0 skips the transparent status bar setup.
        if (statusBarHeightInPx != 0) {
            activity.notifyViewToSetTransparentStatusBar(statusBarHeightInPx)
        }
    }
}
