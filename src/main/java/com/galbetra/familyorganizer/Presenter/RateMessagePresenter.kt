/*
 * Backs the rate prompt. Creating it marks the prompt as shown for this session, and a positive
 * answer records the rating and opens the rating activity. Cancel and outside taps both close the
 * view, and once the enter animation finishes the dialog animation runs on the rate-us layout.
 */
package com.galbetra.familyorganizer.Presenter

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.galbetra.familyorganizer.Activities.RateMessageActivity
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.generateAndStartDialogAnimation

class RateMessagePresenter(var activity: RateMessageActivity) {

    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)

    /**
     * This runs on construction, so the session flag is set even if the user closes the prompt
     * without answering.
     */
    init {
        localDataSource.hasShownRateDuringThisSession = true
    }

    fun notifyPresenterSureClicked() {
        localDataSource.hasRated = true
        activity.startGoogleRateActivity()
    }

    fun notifyPresenterCancelClicked() {
        finish()
    }

    fun notifyPresenterOutsideClicked() {
        finish()
    }

    private fun finish() {
        activity.notifyViewFinish()
    }

    fun notifyPresenterEnterAnimationComplete() {
        generateAndStartDialogAnimation(
            activity as AppCompatActivity,
            activity.findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout)
        )
    }
}
