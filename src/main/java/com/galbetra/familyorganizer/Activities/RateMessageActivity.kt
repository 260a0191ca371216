/*
 * Shows a rating prompt panel, reports every tap to a RateMessagePresenter and slides the panel
 * away before closing. The panel is pushed 1300 px down in onCreate, and the presenter is told
 * when the activity's enter animation completes. The sure and cancel buttons and taps on the
 * transparent backdrop are each forwarded separately. The presenter calls back into
 * notifyViewFinish or startGoogleRateActivity.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.galbetra.familyorganizer.Presenter.RateMessagePresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

class RateMessageActivity : AppCompatActivity() {

    private lateinit var presenter: RateMessagePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rate_message)

        setupPresenter()
        setupListeners()
        // The 1300 px offset moves the panel down out of its resting position from the start.
        findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout).translationY = 1300f
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        presenter.notifyPresenterEnterAnimationComplete()
    }

    private fun setupPresenter() {
        presenter = RateMessagePresenter(this)
    }

    private fun setupListeners() {
        findViewById<TextView>(R.id.sureButton).setOnClickListener {
            presenter.notifyPresenterSureClicked()
        }

        findViewById<TextView>(R.id.cancelButton).setOnClickListener {
            presenter.notifyPresenterCancelClicked()
        }

        // Taps on the backdrop around the panel are reported as a separate event.
        findViewById<ConstraintLayout>(R.id.transparentConstraintLayout).setOnClickListener {
            presenter.notifyPresenterOutsideClicked()
        }
    }

    // Animations
    fun notifyViewFinish() {
        // finish runs only when the slide-down ends, so the activity closes after the animation.
        // The panel is made invisible first, because a view Animation does not move the view
        // itself, and without this the panel would show again in its old place.
        val animation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout).visibility = View.INVISIBLE
                finish()
            }
        })

        findViewById<ConstraintLayout>(R.id.rateUsConstraintLayout).startAnimation(animation)
    }

    // Intent Methods
    fun startGoogleRateActivity() {
        // Uses the same helper as PhotoActivity.startGoogleRateActivity.
        SLViewUtils.startGoogleRateActivity(this)
    }
}
