package com.galbetra.familyorganizer.Activities

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.familyorganizer.Adapters.BirthdayPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.utils.SLViewUtils
import kotlinx.android.synthetic.main.activity_birthday.*

class BirthdayActivity: AppCompatActivity() {

    lateinit var birthdayPresenter: BirthdayPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_birthday)

        // Initialize presenter
        birthdayPresenter =
            BirthdayPresenter(
                this
            )

        // Prevent the Activity Manager from animating anything onscreen
        overridePendingTransition(0, 0)

        initListeners()

        enableFullscreenMode(this)

        // Let the presenter know that onCreate is done. Make sure to initialize the Presenter before calling this function
        birthdayPresenter.notifyPresenterOfOnCreateCompleted()
    }

    private fun initListeners()
    {
        // execute code only once the root layout of this activity has been drawn
        birthdayLinearLayout.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // A global layout fires on every layout pass, so the listener is removed first and
                // the presenter is notified only once.
                birthdayLinearLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                birthdayPresenter.notifyPresenterOfRootLayoutDrawn()
            }
        });

        confirmButton.setOnClickListener {
            birthdayPresenter.notifyPresenterOfConfirmButtonClick()
        }
    }

    // The real close is deferred until the slide-down ends, because calling super.finish() here
    // would close the screen before the animation plays.
    override fun finish() {

        val animation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)

        animation.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                // Do Nothing
            }

            override fun onAnimationEnd(animation: Animation?) {
                // Hidden so the dialog does not show again at its start position between the
                // animation ending and the close.
                birthdayLinearLayout.visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationStart(animation: Animation?) {
                // Do Nothing
            }
        })

        birthdayLinearLayout.startAnimation(animation)
    }

    // Yes, it is a bad name, but this method is called after the onscreen Activity close has been animated
    fun actualFinish() {
        super.finish()

        // The slide-down has already played, so the exit only fades.
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    // Tell the Activity to start a bounce animation
    fun notifyViewToDisplayDialog(avoidAnimation: Boolean)
    {
        if (avoidAnimation)
        {
            // Without the fade, the dim background is set fully opaque at once.
            backgroundDimImageView.alpha = 1.0f
            SLViewUtils.startDialogWithBounceAnimation(birthdayLinearLayout, this)
        }
        else
        {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(birthdayLinearLayout, backgroundDimImageView, this)
        }
    }
}
