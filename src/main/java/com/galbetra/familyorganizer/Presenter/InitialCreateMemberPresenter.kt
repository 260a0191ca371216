/*
 * Drives the first-run screen where the user builds the family member list, then leads through an
 * optional skip confirmation and a calendar-access prompt before handing off to the main activity.
 * On resume it loads members from the database, sorts them, hands them to the activity's adapter
 * and labels the complete button by whether every member has a birthday. Add and edit requests
 * open FamilyDialogActivity with extras describing the member, event type and colour. The skip and
 * calendar panels are shown through generateAndStartDialogAnimation and dismissed by a slide-down
 * ObjectAnimator whose end listener starts the next step, so each step begins only after the
 * previous panel has left the screen. Both calendar choices store the passed-initial flag and
 * finish by launching the main activity.
 */
package com.galbetra.familyorganizer.Presenter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.galbetra.familyorganizer.Activities.FamilyDialogActivity
import com.galbetra.familyorganizer.Activities.InitialCreateMemberActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.generateAndStartDialogAnimation
import com.galbetra.familyorganizer.utils.DateDataGenerator

class InitialCreateMemberPresenter(val initialCreateMemberActivity: InitialCreateMemberActivity) {

    val localDataSource: LocalDataSource = LocalDataSource.getInstance(initialCreateMemberActivity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance(initialCreateMemberActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    companion object {

        // Length in milliseconds of every slide-down animation built by getStartLowerViewAnimator.
        val ANIMATION_DURATION: Long = 300

    }

    fun notifyPresenterOfOnResume() {

        val allfamilyMembersAndBitmapInList = dbDataSource.getAllfamilyMembersAndBitmapInList()
        // Sorted in place before being handed to the adapter, so the list shows the order defined
        // by FamilyMemberOrderingComparator.
        allfamilyMembersAndBitmapInList.sortWith(FamilyMemberOrderingComparator())

        initialCreateMemberActivity.initialCreateMemberAdapter.dataList = allfamilyMembersAndBitmapInList
        initialCreateMemberActivity.initialCreateMemberAdapter.notifyDataSetChanged()
        // The loading dim is cleared only after the adapter has the fresh data.
        initialCreateMemberActivity.disableLoadingDim()

        // An empty list counts as valid because the loop in isAllFamilyMemberValid never runs, so
        // with zero members the button reads finished.
        if (isAllFamilyMemberValid(allfamilyMembersAndBitmapInList)) {

            initialCreateMemberActivity.setCompleteButtonText(initialCreateMemberActivity.resources
                .getString(R.string.finished))

            val completeButton = initialCreateMemberActivity.findViewById<Button>(R.id.completeButton)
            completeButton.backgroundTintList = ContextCompat
                .getColorStateList(initialCreateMemberActivity, R.color.colorFamilyLightBlue)

        } else {

            initialCreateMemberActivity.setCompleteButtonText(initialCreateMemberActivity.resources
                .getString(R.string.skip))

        }
    }

    /**
     * A member is valid only if its birthday is non-null; the first member without one stops the
     * scan and returns false.
     */
    private fun isAllFamilyMemberValid (completeFamilyMemberList: List<FamilyMember>): Boolean {
        for (thisFamilyMember in completeFamilyMemberList) {
            if (thisFamilyMember.birthday == null) {
                return false
            }
        }
        return true
    }

    fun notifyPresenterOfEditFamilyMember(familyMember: FamilyMember) {

        val familyDialogIntent = Intent(initialCreateMemberActivity.applicationContext,FamilyDialogActivity::class.java)

        familyDialogIntent.putExtra("family_member", familyMember)

        // With one member left, the dialog is told to hide its remove button, so the last member
        // cannot be removed there; with two or more it is shown.
        if (initialCreateMemberActivity.initialCreateMemberAdapter.dataList.size > 1) {
            familyDialogIntent.putExtra("hide_remove_button_boolean", false)
        } else {
            familyDialogIntent.putExtra("hide_remove_button_boolean", true)
        }

        familyDialogIntent.putExtra("AVOID_DIM_ANIMATION",false)
        familyDialogIntent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        familyDialogIntent.putExtra("color_id", R.color.colorFamilyLightBlue)

        initialCreateMemberActivity.startActivity(familyDialogIntent)

    }

    fun notifyPresenterOfAddFamilyMember() {

        val familyDialogIntent = Intent(initialCreateMemberActivity.applicationContext,FamilyDialogActivity::class.java)

        // The member comes fresh from dbDataSource and the remove button is always hidden, since
        // there is nothing yet to remove.
        familyDialogIntent.putExtra("family_member", dbDataSource.createNewFamilyMember())
        familyDialogIntent.putExtra("eventtype", AppConstants.EventType.newEvent.value)

        familyDialogIntent.putExtra("AVOID_DIM_ANIMATION", false)
        familyDialogIntent.putExtra("hide_remove_button_boolean", true)
        familyDialogIntent.putExtra("color_id", R.color.colorFamilyLightBlue)

        initialCreateMemberActivity.startActivity(familyDialogIntent)

    }

    fun notifyPresenterOfSkipButtonClick() {

        // If every member has a birthday, skipping goes straight to the calendar prompt; otherwise
        // the skip confirmation panel is shown first. The dim is enabled in both branches and is
        // cleared again only by the cancel path.
        if (isAllFamilyMemberValid(initialCreateMemberActivity.initialCreateMemberAdapter.dataList)) {

            initialCreateMemberActivity.enableLoadingDim()
            displayCalendarAccessLayout()

        } else {

            initialCreateMemberActivity.enableLoadingDim()

            val skipCreationLayout = initialCreateMemberActivity.findViewById<RelativeLayout>(R.id.skipCreationLayout)
            generateAndStartDialogAnimation(initialCreateMemberActivity as AppCompatActivity, skipCreationLayout)

        }
    }

    fun notifyPresenterOfSkipDialogCancelClick() {
        val skipCreationLayout = initialCreateMemberActivity.findViewById<RelativeLayout>(R.id.skipCreationLayout)
        // Cancel slides the skip panel away and clears the dim on either end or cancel, returning
        // the user to the list.
        val animator = getStartLowerViewAnimator(skipCreationLayout)
        animator.start()

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                initialCreateMemberActivity.disableLoadingDim()
            }

            override fun onAnimationCancel(animation: Animator) {
                initialCreateMemberActivity.disableLoadingDim()
            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }

    fun notifyPresenterOfSkipDialogConfirmClick() {
        val skipCreationLayout = initialCreateMemberActivity.findViewById<RelativeLayout>(R.id.skipCreationLayout)
        // Confirm keeps the dim on and opens the calendar prompt only once the skip panel has
        // finished sliding out; if the slide is cancelled, nothing further happens.
        val animator = getStartLowerViewAnimator(skipCreationLayout)
        animator.start()

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

                displayCalendarAccessLayout()

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }

    fun displayCalendarAccessLayout() {
        val calendarAccessLayout = initialCreateMemberActivity.findViewById<RelativeLayout>(R.id.calendarAccessLayout)
        generateAndStartDialogAnimation(initialCreateMemberActivity as AppCompatActivity, calendarAccessLayout)
    }

    fun notifyPresenterOfCalendarNotNowClick() {
        // The first-run step is recorded as passed before the panel slides away and the main
        // activity starts.
        localDataSource.hasPassedInitialCreateMember = true

        val loadingBar = initialCreateMemberActivity.findViewById<ProgressBar>(R.id.loadingProgressBar)
        // The progress bar stays visible through the slide-out and the hand-off to the main
        // activity.
        loadingBar.visibility = View.VISIBLE

        val calendarAccessLayout = initialCreateMemberActivity.findViewById<RelativeLayout>(R.id.calendarAccessLayout)
        val animator = getStartLowerViewAnimator(calendarAccessLayout)
        animator.start()

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                startMainActivityAndEndThisActivity()
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }

    fun notifyPresenterOfCalendarAccessPermissionResult(permissionGranted: Boolean) {
        // Only a granted permission writes the initial calendar settings through
        // DateDataGenerator; a denial still shows the progress bar and leaves for the main
        // activity.
        if(permissionGranted) {
            DateDataGenerator.setInitialAndroidCalendarSettings(localDataSource, dbDataSource)
        }

        val loadingBar = initialCreateMemberActivity.findViewById<ProgressBar>(R.id.loadingProgressBar)
        loadingBar.visibility = View.VISIBLE

        startMainActivityAndEndThisActivity()
    }

    private fun startMainActivityAndEndThisActivity() {
        initialCreateMemberActivity.startMainActivity()
        // The transition override is applied right after startActivity and before finish so it
        // governs this hand-off.
        initialCreateMemberActivity.overridePendingTransition(R.anim.animator_hold_fade, R.anim.animator_slide_down)
        initialCreateMemberActivity.finish()
    }

    fun notifyPresenterOfCalendarAllowClick() {
        // As with not now, the flag is stored first; the permission request waits until the
        // calendar panel has slid out.
        localDataSource.hasPassedInitialCreateMember = true

        val calendarAccessLayout = initialCreateMemberActivity.findViewById<RelativeLayout>(R.id.calendarAccessLayout)
        val animator = getStartLowerViewAnimator(calendarAccessLayout)
        animator.start()

        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

                requestCalendarPermission()

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }

    private fun requestCalendarPermission() {

        // When calendar permission is already held, the system request is skipped and the result
        // handler is called directly with true.
        if(!PermissionManager.checkCalendarPermission(initialCreateMemberActivity.applicationContext)) {
            PermissionManager.requestCalendarPermission(initialCreateMemberActivity, PermissionManager.REQUEST_CODE_FOR_CALENDAR)
        } else {
            notifyPresenterOfCalendarAccessPermissionResult(true)
        }
    }

    // Slides the view down past the vertical center of the display
    private fun getStartLowerViewAnimator(view: View) : ObjectAnimator {
        val verticalDisplacement = initialCreateMemberActivity.getCenterVerticalDisplayPx()
        // If getCenterVerticalDisplayPx returns 1000 and the view is 400 px tall, translationY
        // animates to 1400.
        val animator = ObjectAnimator.ofFloat(view, "translationY", (verticalDisplacement + view.height) * 1.0f)
        animator.duration = ANIMATION_DURATION
        return animator
    }
}
