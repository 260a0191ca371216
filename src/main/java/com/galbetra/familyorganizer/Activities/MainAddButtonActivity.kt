/*
 * Shows an overlay of five add buttons that spring out from a cancel button after the first layout
 * pass, and sends every tap to a presenter that calls back into the activity to open the matching
 * detail screen. The presenter is created in onCreate and must exist before onGlobalLayout or any
 * tap handler runs, since each of them goes through it. A background HandlerThread only times the
 * staggered spring-outs, and the animator work is posted back to the UI thread. Closing runs the
 * buttons back into the cancel button and finishes only when the wallet button's return animation
 * ends.
 */
package com.galbetra.familyorganizer.Activities

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Presenter.MainAddButtonPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

class MainAddButtonActivity : AppCompatActivity(), ViewTreeObserver.OnGlobalLayoutListener{

    companion object {
         val RETURN_SELECTED_STICKY_DATE = "return_selected_STICKY_date"
    }

    private lateinit var addButtonPresenter : MainAddButtonPresenter
    /**
     * Used only to delay the spring-out posts. It is started in onCreate and quit in onDestroy.
     */
    private lateinit var handlerThread : HandlerThread


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_add_button)
        addButtonPresenter = MainAddButtonPresenter(this)
        addButtonPresenter.notifyPresenterOfOnCreate()
        handlerThread = HandlerThread("button_animator_handler", 5)
        // The thread must be started before onGlobalLayout asks for its looper.
        handlerThread.start()
        // Button positions are known only after layout, so animation setup waits for the first
        // global layout callback.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
        overridePendingTransition(R.anim.fade_in_short, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    /**
     * Back goes through the same collapse animation instead of closing at once; finish comes from
     * lastAnimatorListener.
     */
    override fun onBackPressed() {
         onCancelTappedNonXML()
    }

    override fun onDestroy() {
        // quitSafely drops delayed posts that are not yet due, so a spring-out scheduled up to 40
        // ms ahead may never run.
        handlerThread.quitSafely()
        super.onDestroy()
    }

    /**
     * Runs once, because the listener removes itself at the end, so later layout passes do not
     * restart the animations.
     */
    override fun onGlobalLayout() {
        // Index i picks one of the five buttons and sets its delay to i * 10 ms, giving 0, 10, 20,
        // 30 and 40 ms.
        for (i in 0..4) {
            val image : ImageView?
            when (i) {
                0 -> image = findViewById<ImageView>(R.id.addEventImageView)
                1 -> image = findViewById<ImageView>(R.id.addTodoImageView)
                2 -> image = findViewById<ImageView>(R.id.addJournalImageView)
                3 -> image = findViewById<ImageView>(R.id.addStickyImageView)
                4 -> image = findViewById<ImageView>(R.id.addWalletImageView)
                else -> image = null
            }

            // Each button springs out 10 ms after the previous one
            Handler(handlerThread.looper).postDelayed ({
                // The delay is counted on the background looper, but views may only be animated on
                // the UI thread.
                runOnUiThread {
                    // Skips buttons whose delay ends after a cancel or pick has already started
                    // finishing the activity.
                    if (!isFinishing) {
                        addButtonPresenter.setupSpringAnimatorForXY(image!!, findViewById<ImageView>(R.id.cancelDialogImageView))
                    }
                }

            }, (i * 10).toLong())
        }

        // Runs synchronously, so the cancel animator is set up before any posted spring-out
        // starts.
        addButtonPresenter.setupAnimatorForCancel(findViewById<ImageView>(R.id.cancelDialogImageView))
        addButtonPresenter.notifyPresenterOfOnGlobalLayoutDrawn()
        window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }

    fun onCancelTapped(v: View) {
        onCancelTappedNonXML()
    }

    /**
     * Shared by the back key and the XML cancel tap. All five buttons animate back toward the
     * cancel button, but only the wallet animator gets the listener that finishes the activity.
     */
    private fun onCancelTappedNonXML() {
        addButtonPresenter.startAnimatorForXY(findViewById<ImageView>(R.id.addEventImageView), findViewById<ImageView>(R.id.cancelDialogImageView))
        addButtonPresenter.startAnimatorForXY(findViewById<ImageView>(R.id.addTodoImageView), findViewById<ImageView>(R.id.cancelDialogImageView))
        addButtonPresenter.startAnimatorForXY(findViewById<ImageView>(R.id.addJournalImageView), findViewById<ImageView>(R.id.cancelDialogImageView))
        addButtonPresenter.startAnimatorForXY(findViewById<ImageView>(R.id.addStickyImageView), findViewById<ImageView>(R.id.cancelDialogImageView))
        addButtonPresenter.startAnimatorForXY(findViewById<ImageView>(R.id.addWalletImageView), findViewById<ImageView>(R.id.cancelDialogImageView)).addListener(lastAnimatorListener)
        findViewById<ImageView>(R.id.cancelDialogImageView).animate().rotationBy(45f).setInterpolator(OvershootInterpolator()).start()
    }

    /**
     * Fades out the dimmed background and closes the activity once the wallet button's return
     * animation ends.
     */
    private val lastAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            SLViewUtils.generateAnimatorForFadeOut(findViewById<ImageView>(R.id.backgroundDimImageView), 300, 300).start()
            finish()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }
    }


    fun onJournalTapped(v: View) {
        addButtonPresenter.notifyPresenterOfNewJournalClick()
    }

    fun startJournalDialog(journal: Journal) {
        val intent = Intent(this, JournalDetailActivity::class.java)
        intent.putExtra("FROM_ADD_BUTTON_ACTIVITY", true)
        intent.putExtra(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA, journal)
        startActivity(intent)
        finish()
    }


    fun onCalendarTapped(v: View) {
        addButtonPresenter.notifyPresenterOfNewEventClick()
        // startEventDialog does not finish, so this call closes the overlay after the presenter
        // has been told.
        finish()
    }

    fun startEventDialog(schedule: Schedule) {
        val intent = Intent(this, CalendarDetailActivity::class.java)
        intent.putExtra("schedule", schedule)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        intent.putExtra("FROM_ADD_BUTTON_ACTIVITY", true)
        startActivity(intent)
    }


    fun onTodoTapped(v: View) {
        addButtonPresenter.notifyPresenterOfNewTodoClick()
        finish()
    }

    fun startTodoDialog(todo: Todo) {
        val intent = Intent(this, TodoDialogActivity::class.java)
        intent.putExtra("todo", todo)
        intent.putExtra("FROM_ADD_BUTTON_ACTIVITY", true)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivity(intent)
    }



    /**
     * Neither the sticky nor the wallet handler finishes. For the wallet, closing waits for a
     * choice in the bottom sheet.
     */
    fun onStickyTapped(v: View) {
        addButtonPresenter.notifyPresenterOfStickyClick()
    }

    fun onWalletTapped(v: View) {
        addButtonPresenter.notifyPresenterOfWalletClick()
    }

    fun showWalletBottomSheet() {
        val fittedBottomSheetDialog = FittedBottomSheetDialog(this@MainAddButtonActivity)
        fittedBottomSheetDialog.show(addButtonPresenter.walletBottomSheetOptions, null, bottomSheetClickListener)
    }

    val bottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        // Position 0 asks for an expense and 1 for a credit. Any other position only closes the
        // overlay.
        override fun onClick(postion : Int) {
            when(postion)  {
                0-> {
                    addButtonPresenter.notifyPresenterOfNewWalletExpenseClick()
                }
                1-> {
                    addButtonPresenter.notifyPresenterOfNewWalletCreditClick()
                }
            }
            finish()
        }
    }


    fun startWalletExpenseDialog(transaction: WalletTransaction) {
        val intent = Intent(this@MainAddButtonActivity, WalletDetailActivity::class.java)
        intent.putExtra("WALLET_TRANSACTION", transaction)
        intent.putExtra("FROM_ADD_BUTTON_ACTIVITY", true)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivity(intent)
    }

    /**
     * Sends the same extras as startWalletExpenseDialog, so the two differ only in the transaction
     * passed in.
     */
    fun startWalletCreditDialog(transaction: WalletTransaction) {
        val intent = Intent(this@MainAddButtonActivity, WalletDetailActivity::class.java)
        intent.putExtra("WALLET_TRANSACTION", transaction)
        intent.putExtra("FROM_ADD_BUTTON_ACTIVITY", true)
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        startActivity(intent)
    }

    /**
     * Gives the calling activity the presenter's intent as an OK result before closing.
     */
    fun completeActivity(intent : Intent) {
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun notifyViewToShowBackgroundDim() {
        SLViewUtils.generateAnimatorForFadeIn(findViewById<ImageView>(R.id.backgroundDimImageView), 300, AppConstants.NO_DELAY).start()
    }

    /**
     * The placeholder view takes the given height so that content below it clears the status bar
     * area.
     */
    fun notifyViewToSetTransparentStatusBar(statusBarHeight : Int) {
        enableFullscreenMode(this)
        findViewById<View>(R.id.fakeStatusBar).layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
    }
}
