/*
 * Drives a multi-step first-run setup screen by reacting to activity lifecycle callbacks and
 * button clicks: each step slides the visible panel down off screen and then animates the next
 * panel in. transitionAnimationView chains the exit animator to the next panel's dialog animation,
 * while lowerAnimationView only drops a panel and hands control to an AnimationListener once it
 * has fallen. The two completion paths, successful login and successful member creation, set local
 * setup flags and start background photo processing on an executor. The new-family path also seeds
 * family members and wallet categories. The calendar step always ends by starting the main
 * activity and finishing this one.
 */
package com.galbetra.familyorganizer.Presenter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.Activities.InitialSetupActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.Auth.InterfaceNetworkCallback
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.generateAndStartDialogAnimation
import com.galbetra.familyorganizer.getBitmap

import java.lang.ref.WeakReference
import java.util.Date

/**
 * Keeps a strong reference to the activity for view lookups and navigation; only the background
 * photo runnable goes through a WeakReference.
 */
class InitialSetupPresenter (val initialSetupActivity: InitialSetupActivity) {
    val localDataSource = LocalDataSource.getInstance(initialSetupActivity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(initialSetupActivity.applicationContext)
    val authSource: AuthSource = AuthSource.getInstance()

    fun notifyPresenterOfOnResume() {

    }

    /**
     * The status bar height is always stored, but the gray area height is only derived when it is
     * non-zero. For example, 48px plus 50dp at density 2 (100px) gives 148px.
     */
    fun notifyPresenterOfOnCreateCompleted() {
        val statusBarHeightInPX = initialSetupActivity.retrieveStatusBarHeight()
        localDataSource.statusBarHeightInPx = statusBarHeightInPX

        if (statusBarHeightInPX != 0) {
            localDataSource.mainGrayAreaHeightInPx = statusBarHeightInPX + 50.dpToPixels(initialSetupActivity.applicationContext).toInt()
        }
    }

    /**
     * Swaps the placeholder layout for the blurred loading layout. The welcome panel animation is
     * posted 500ms later and skipped if the activity is already finishing by then.
     */
    fun notifyPresenterOfDummyLayoutDrawn() {
        initialSetupActivity.enableLoadingBlur()
        initialSetupActivity.enableLoadingBlur()
        initialSetupActivity.findViewById<RelativeLayout>(R.id.dummyLayout).visibility = View.GONE
        initialSetupActivity.findViewById<RelativeLayout>(R.id.blurredLoading).visibility = View.VISIBLE
        val welcomeLinearLayout = initialSetupActivity.findViewById<LinearLayout>(R.id.welcomeLinearLayout)

        welcomeLinearLayout.postDelayed({
            if (!initialSetupActivity.isFinishing()) {
                (initialSetupActivity as AppCompatActivity).generateAndStartDialogAnimation(welcomeLinearLayout)
            }
        } , 500)
    }

    fun notifyPresenterOfwelcomeClick() {
        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.welcomeLinearLayout)
        val viewToBecomeVisible = initialSetupActivity.findViewById<LinearLayout>(R.id.setupLoginLinearLayout)

        transitionAnimationView(currentlyVisibleView, viewToBecomeVisible)
    }

    /**
     * The logout callbacks are empty, so the panel transition below runs at once and does not wait
     * for, or react to, the logout result.
     */
    fun notifyPresenterOfSetupNewClick() {
        //Removes cloud login if signed in.
        if (authSource.isLoggedIn()) {
            authSource.logout(object : InterfaceNetworkCallback {
                override fun onSuccess() {
                }

                override fun onFailed() {
                }
            })
        }

        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.setupLoginLinearLayout)
        val viewToBecomeVisible = initialSetupActivity.findViewById<LinearLayout>(R.id.memberSizeLinearLayout)

        transitionAnimationView(currentlyVisibleView, viewToBecomeVisible)
    }

    /**
     * The checks run in order: logged in and verified opens the main screen, logged in but
     * unverified opens verification, and anything else opens login.
     */
    fun notifyPresenterOfLoginExistingClick() {
        if (authSource.isLoggedIn() && authSource.getIsEmailVerified()) {
            initialSetupActivity.startMainActivity()
        } else if (authSource.isLoggedIn()) {
            initialSetupActivity.startSyncVerifyActivity()
        } else {
            initialSetupActivity.startSyncLoginActivity()
        }
    }

    /**
     * Keeps the member count at 2 or more. From 3, the new value 2 is shown and the decrease
     * button is hidden. From 2, the new value 1 is rejected and the button stays hidden. Any
     * larger value shows both buttons.
     */
    fun notifyPresenterOfDecreaseSizeClick() {
        var currentMemberSize = initialSetupActivity.getCurrentSelectedMemberSize()
        val newMemberSize = currentMemberSize - 1

        if (newMemberSize >= 2) {
            initialSetupActivity.setCurrentSelectedMemberSize(newMemberSize.toString())
        }

        if (newMemberSize <= 2) {
            initialSetupActivity.findViewById<ImageButton>(R.id.decreaseSizeButton).visibility = View.INVISIBLE
        } else {
            initialSetupActivity.findViewById<ImageButton>(R.id.increaseSizeButton).visibility = View.VISIBLE
            initialSetupActivity.findViewById<ImageButton>(R.id.decreaseSizeButton).visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the member count at 10 or less. From 9, the value 10 is shown and the increase button
     * is hidden. From 10, the value 11 is rejected. Below that, both buttons are shown.
     */
    fun notifyPresenterOfIncreaseSizeClick() {
        var currentMemberSize = initialSetupActivity.getCurrentSelectedMemberSize()
        val newMemberSize = currentMemberSize + 1
        if (newMemberSize <= 10) {
            initialSetupActivity.setCurrentSelectedMemberSize(newMemberSize.toString())
        }

        if (newMemberSize >= 10) {
            initialSetupActivity.findViewById<ImageButton>(R.id.increaseSizeButton).visibility = View.INVISIBLE
        } else {
            initialSetupActivity.findViewById<ImageButton>(R.id.increaseSizeButton).visibility = View.VISIBLE
            initialSetupActivity.findViewById<ImageButton>(R.id.decreaseSizeButton).visibility = View.VISIBLE
        }
    }

    fun notifyPresenterOfConfirmMemberSizeClick() {
        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.memberSizeLinearLayout)
        val viewToBecomeVisible = initialSetupActivity.findViewById<LinearLayout>(R.id.basicInfoLinearLayout)

        transitionAnimationView(currentlyVisibleView, viewToBecomeVisible)
    }

    /**
     * The family member is created and passed to the dialog activity only after the basic info
     * panel has finished dropping out of view.
     */
    fun notifyPresenterOfGreatClick(){
        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.basicInfoLinearLayout)

        lowerAnimationView(currentlyVisibleView, object: AnimationListener {
            override fun result() {
                val newFamilyMember = dbDataSource.createNewFamilyMember()
                initialSetupActivity.startFamilyDialogActivity(newFamilyMember)
            }
        })
    }

    /**
     * Called after finish so the outgoing screen uses the slide-down animation while the incoming
     * one holds.
     */
    private fun startMainActivityAndEndThisActivity() {
        initialSetupActivity.startMainActivity()
        initialSetupActivity.finish()
        initialSetupActivity.overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    fun notifyPresenterOfCalendarNotNowClick() {
        startMainActivityAndEndThisActivity()
    }

    /**
     * Calendar settings are only initialised when access was granted, but the main screen opens
     * either way.
     */
    fun notifyPresenterOfCalendarAccessPermissionResult(result: Boolean) {
        if (result) {
            DateDataGenerator.setInitialAndroidCalendarSettings(localDataSource, dbDataSource)

        }
        startMainActivityAndEndThisActivity()
    }

    fun notifyPresenterOfCalendarAllowClick() {
        requestCalendarPermission()
    }

    /**
     * The result is compared with != true, so any value other than true, including a nullable
     * false or null, leads to a permission request. When permission is already held, the grant
     * path runs immediately with true.
     */
    private fun requestCalendarPermission() {
        if (PermissionManager.checkCalendarPermission(initialSetupActivity.applicationContext) != true) {
            //Case where application doesn't have permission
            PermissionManager.requestCalendarPermission(initialSetupActivity as Activity, PermissionManager.REQUEST_CODE_FOR_CALENDAR)
        } else {
            //Already has permission
            notifyPresenterOfCalendarAccessPermissionResult(true)
        }
    }

    /**
     * The next activity starts and this one finishes only once the looking-good panel has fully
     * dropped.
     */
    fun notifyPresenterOfLookingGoodClick() {
        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.lookingGoodLinearLayout)

        lowerAnimationView(currentlyVisibleView, object: InitialSetupPresenter.AnimationListener {
            override fun result() {
                initialSetupActivity.startInitialCreateMemberActivity()
                initialSetupActivity.finish()
            }
        })
    }


    /**
     * A login skips member creation, so both setup flags are set. Photo processing is started and
     * returns at once, so the calendar panel appears without waiting for it.
     */
    fun notifyPresenterOfSuccessfulLogin() {
        localDataSource.hasPassedInitialSetup = true
        localDataSource.hasPassedInitialCreateMember = true

        processInitialBackgroundPhotoAndSaveIntoDB()
        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.setupLoginLinearLayout)
        val viewToBecomeVisible = initialSetupActivity.findViewById<RelativeLayout>(R.id.setupCalendarAccessLayout)

        transitionAnimationView(currentlyVisibleView, viewToBecomeVisible)
    }

    /**
     * Only the setup flag is set here. The extra members are counted from the size currently shown
     * in the activity at the time of this call.
     */
    fun notifyPresenterOfSuccessfulMemberCreation() {
        localDataSource.hasPassedInitialSetup = true

        processInitialBackgroundPhotoAndSaveIntoDB()
        createRemainingEmptyMembersAndSaveIntoDB()
        createInitialCategoriesAndSaveIntoDB()
        val currentlyVisibleView = initialSetupActivity.findViewById<LinearLayout>(R.id.basicInfoLinearLayout)
        val viewToBecomeVisible = initialSetupActivity.findViewById<LinearLayout>(R.id.lookingGoodLinearLayout)

        transitionAnimationView(currentlyVisibleView, viewToBecomeVisible)
    }

    /**
     * A null currentlyVisibleView skips the exit animation and shows viewToBecomeVisible directly.
     * The method calls itself that way from onAnimationEnd. The drop distance is the center height
     * plus the view height plus 50dp. For example, 960 + 600 + 150 gives a translation of 1710px,
     * enough to move the view fully below the screen center.
     */
    fun transitionAnimationView(currentlyVisibleView: View?, viewToBecomeVisible: View) {
        val centerVerticalHeight = initialSetupActivity.getCenterVerticalDisplayPx()
        if (currentlyVisibleView != null) {
            val currentlyVisibleViewObjectAnimator = ObjectAnimator.ofFloat(currentlyVisibleView, "translationY", (centerVerticalHeight + currentlyVisibleView.height + 50.dpToPixels(initialSetupActivity)) * 1F)
            currentlyVisibleViewObjectAnimator.setDuration(ANIMATION_DURATION)
            currentlyVisibleViewObjectAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {

                }

                override fun onAnimationEnd(p0: Animator?) {
                    transitionAnimationView(null, viewToBecomeVisible)
                }

                override fun onAnimationCancel(p0: Animator?) {

                }

                override fun onAnimationStart(p0: Animator?) {

                }
            })
            currentlyVisibleViewObjectAnimator.start()
        } else {
            (initialSetupActivity as AppCompatActivity).generateAndStartDialogAnimation(viewToBecomeVisible)
        }
    }


    /**
     * Uses the same drop distance as transitionAnimationView. The listener's result is invoked
     * only from onAnimationEnd.
     */
    fun lowerAnimationView(fromView: View, animationListener: AnimationListener) {
        val activityHeightFromCenter = initialSetupActivity.getCenterVerticalDisplayPx()
        val viewObjectAnimator = ObjectAnimator.ofFloat(fromView, "translationY", (activityHeightFromCenter + fromView.height + 50.dpToPixels(initialSetupActivity)) * 1F)
        viewObjectAnimator.setDuration(ANIMATION_DURATION)
        viewObjectAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(p0: Animator?) {

            }

            override fun onAnimationEnd(p0: Animator?) {
                animationListener.result()
            }

            override fun onAnimationCancel(p0: Animator?) {

            }

            override fun onAnimationStart(p0: Animator?) {

            }
        })
        viewObjectAnimator.start()
    }

    /**
     * Callback run once a lowered panel has finished its animation, used to start the next
     * activity.
     */
    interface AnimationListener {
        fun result()
    }

    /**
     * Holds the presenter weakly so queued work does not keep it or its activity alive. If the
     * presenter has been collected before run starts, nothing is saved.
     */
    class InitialBackgroundPhotoRunnable(val initialSetupPresenterWeakReference: WeakReference<InitialSetupPresenter>): Runnable {
        override fun run() {
            val initialSetupPresenter = initialSetupPresenterWeakReference.get()
            if (initialSetupPresenter != null) {

                // The inclusive range produces 32 drawables, named photo1 through photo32, each
                // resolved through an android.resource URI built from the package name.
                for (index in 1..32) {
                    val backgroundPhotoModel = BackgroundPhoto()

                    val photoStringName = "photo" + index

                    val resourceUri =
                        String.format(
                            "android.resource://%s/drawable/%s",
                            initialSetupPresenter.initialSetupActivity.applicationContext.packageName,
                            photoStringName
                        )
                    val uri = Uri.parse(resourceUri)

                    backgroundPhotoModel.imageName = photoStringName
                    backgroundPhotoModel.createdGMT = Date()
                    // The model is saved first so its id exists before the attachment is stored
                    // against it. If the bitmap cannot be loaded, the saved row is kept without an
                    // attachment.
                    val backgroundPhotoModelId = initialSetupPresenter.dbDataSource.saveModel(backgroundPhotoModel as BaseModel)
                    backgroundPhotoModel._id = backgroundPhotoModelId
                    val bitmap = getBitmap(uri, initialSetupPresenter.initialSetupActivity.applicationContext)
                    if (bitmap != null) {
                        // The crop uses mainGrayAreaHeightInPx, which is only computed when a
                        // non-zero status bar height was recorded.
                        val blurredCroppedPhoto = DateDataGenerator.cropAndBlurBitmapForBackground(
                            initialSetupPresenter.initialSetupActivity.applicationContext,
                            bitmap, initialSetupPresenter.localDataSource.mainGrayAreaHeightInPx
                        )

                        initialSetupPresenter.dbDataSource.saveAttachmentIntoDBWithoutCache(backgroundPhotoModel as BaseModel, BackgroundPhoto.ATTACHMENT_BLUR_BACKGROUND_NAME, blurredCroppedPhoto)
                    }
                }
            }
        }
    }

    fun processInitialBackgroundPhotoAndSaveIntoDB() {
        // Returns immediately. The photo work runs on the lightweight background executor,
        // concurrently with the UI transitions that follow.
        DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().execute(InitialBackgroundPhotoRunnable(WeakReference(this)))
    }

    /**
     * The first member already exists, so one fewer is created here. A selected size of 4 yields
     * Member 2 to Member 4 with orderings 2 to 4, and a size of 1 or less yields none.
     */
    fun createRemainingEmptyMembersAndSaveIntoDB() {
        val memberSize = initialSetupActivity.getCurrentSelectedMemberSize() - 1

        for (index in 0 until memberSize) {
            val newFamilyMember = dbDataSource.createNewFamilyMember()
            val memberName = "Member " + (index + 2).toString()
            newFamilyMember.memberName = memberName
            newFamilyMember.ordering = index + 2
            val familyMemberId = dbDataSource.saveModel(newFamilyMember)
            newFamilyMember._id = familyMemberId
        }
    }

    /**
     * Creates one wallet category per enum constant, named by its toString value, and saves them
     * all in one list-based saveModel call. No ids are assigned back to these models.
     */
    fun createInitialCategoriesAndSaveIntoDB() {
        val initialListOfModels = ArrayList<BaseModel>()

        for (category in AppConstants.WalletDefaultCategory.values()) {
            val newWalletCategory = dbDataSource.createNewWalletCategory()
            newWalletCategory.categoryName = category.toString()
            initialListOfModels.add(newWalletCategory)
        }

        dbDataSource.saveModel(initialListOfModels)
    }

    companion object {
        /**
         * Shared duration in milliseconds for both the transition and the lowering animators.
         */
        val ANIMATION_DURATION = 300L
    }
}
