/*
 * Shows the screen for creating a sync setup and hands the create-button click to
 * SyncCreatePresenter. The presenter in turn uses this activity to dim the screen with a loading
 * message, show error dialogs, or move on to email verification. The activity's title is shown in
 * a custom text view instead of the toolbar, and the screen slides up on entry and down on finish.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.Fragments.ErrorDialogFragment
import com.galbetra.familyorganizer.Presenter.SyncCreatePresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_sync_create.*

class SyncCreateActivity : AppCompatActivity() {

    // The listener is built with the activity but reads the lateinit presenter only when clicked,
    // which is after onCreate has assigned it.
    internal var syncCreateClickListener = View.OnClickListener { syncCreatePresenter.notifyPresenterOfCreateClicked() }

    lateinit var syncCreatePresenter: SyncCreatePresenter

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_create)

        setSupportActionBar(syncCreateToolbar)

        // The action bar title is blanked so that the activity title appears only in
        // syncCreateTitleTextView.
        if (supportActionBar != null) {
            supportActionBar?.setTitle("")
        }
        syncCreateTitleTextView.setText(title)

        syncCreatePresenter = SyncCreatePresenter(this)

        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)

        initButton()
    }

    override fun onResume() {
        super.onResume()

        syncCreatePresenter.notifyPresenterOfOnResume()
    }

    fun initButton() {
        syncCreateButton.setOnClickListener(syncCreateClickListener)
    }

    // The View parameter gives this method the signature of a click handler; it simply runs the
    // default back handling.
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    // Finishing here removes this screen from the back stack, so going back from verification does
    // not return to it.
    fun startVerifyActivity() {
        startActivity(Intent(this, SyncVerifyEmailActivity::class.java))
        finish()
    }

    // The message is updated on every call, but the status-bar fade from the primary sync color to
    // the dim color runs only when the overlay is not yet visible.
    fun enableLoadingDim(loadingText: String) {
        dimmedLoadingTextView.text = loadingText

        if (dimmedLoading.visibility != View.VISIBLE) {

            val endColorStatusBar: Int = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val startColorStatusBar: Int = ContextCompat.getColor(this, R.color.colorPrimarySync)
            SLViewUtils.generateAnimationSetForDimFadeIn(dimmedLoading, startColorStatusBar, endColorStatusBar,
                    300L, window).start()

        }
    }

    fun disableLoadingDim() {

        if (dimmedLoading.visibility == View.VISIBLE) {

            val startColorStatusBar: Int = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val endColorStatusBar: Int = ContextCompat.getColor(this, R.color.colorPrimarySync)
            SLViewUtils.generateAnimationSetForDimFadeOut(dimmedLoading, startColorStatusBar, endColorStatusBar,
                    300L, window).start()
        }

    }

    fun displayErrorDialog(title: String?, message: String?) {
        val fragment = ErrorDialogFragment.newInstance(title, message)
        fragment.show(supportFragmentManager, "Error Dialog")
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

}
