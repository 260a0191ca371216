/*
 * Drives a full-screen subscription screen whose content is chosen by SubscriptionPresenter: the
 * activity forwards lifecycle events, clicks, back presses and restore-dialog choices to the
 * presenter. The presenter answers by calling the public display methods. Each setVisiblityOf
 * method first calls hideAllLayouts, so only one state layout is shown at a time and the header
 * and description weights return to their defaults. The slide-up entry in onCreate is paired with
 * the slide-down exit in finish.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.galbetra.familyorganizer.Fragments.ErrorDialogFragment
import com.galbetra.familyorganizer.Fragments.SelectionDialogFragment
import com.galbetra.familyorganizer.Presenter.SubscriptionPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_subscription.*

class SubscriptionActivity : AppCompatActivity() {
    var displayInitialFreeTrialScreen: Boolean = false
    lateinit var presenter: SubscriptionPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fullscreen flag is set before the layout is inflated, so the screen never appears
        // with the status bar showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_subscription)

        // The presenter is assigned before any listener can fire or any notification is sent; the
        // lateinit property throws if it is read earlier.
        presenter = SubscriptionPresenter(this)
        // Slides this screen up over a held background; finish plays the reverse.
        overridePendingTransition(R.anim.animator_slide_up_short, R.anim.animator_hold)

        // Listeners are attached before the presenter hears that creation is complete, so any
        // layout it reveals already sends its clicks back.
        initClickListeners()

        presenter.notifyPresenterOfOnCreateComplete()
    }

    override fun onResume() {
        super.onResume()

        presenter.notifyPresenterOfOnResumeComplete()
    }

    // Several views share one handler: both upgrade buttons and restorePremiumButton go to the
    // upgrade handler, both restore text views go to the restore handler, and close and "not now"
    // both go to the close handler.
    private fun initClickListeners() {
        closeButton.setOnClickListener {
            presenter.notifyPresenterOfCloseClick()
        }

        upgradePremiumButton.setOnClickListener {
            presenter.notifyPresenterOfUpgradePremiumButtonClick()
        }

        upgradeInitialPremiumButton.setOnClickListener {
            presenter.notifyPresenterOfUpgradePremiumButtonClick()
        }

        restoreSubscriptionTextView.setOnClickListener {
            presenter.notifyPresenterOfRestoreTextViewClick()
        }

        restoreExpiredSubscriptionTextView.setOnClickListener {
            presenter.notifyPresenterOfRestoreTextViewClick()
        }

        restorePremiumButton.setOnClickListener {
            presenter.notifyPresenterOfUpgradePremiumButtonClick()
        }

        notNowInitialSubscriptionTextView.setOnClickListener {
            presenter.notifyPresenterOfCloseClick()
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down_short)
    }

    // The presenter receives the index of the tapped item in itemArray; dismissing without a
    // choice sends it nothing, because onDismiss is empty.
    fun showRestoreDialog(title: String, positiveButtonText: String, itemArray: Array<String>) {
        val fragment = SelectionDialogFragment.newInstance(title, itemArray, object: SelectionDialogFragment.SelectionDialogInterface {
            override fun onClick(position: Int) {
                presenter.notifyPresenterOfRestoreSelection(position)
            }

            override fun onDismiss() {
            }
        })

        // The button text is set on the fragment after construction and before it is shown.
        fragment.positiveButtonText = positiveButtonText
        fragment.show(supportFragmentManager, "Restore Premium Dialog")
    }

    // The visibility check means repeated calls while the dim is already showing do not restart
    // the 300 ms fade from white to the dimmed color.
    fun enableLoadingDim() {
        if (dimmedImageViewSubscription.visibility != View.VISIBLE) {

            val endColor: Int = ContextCompat.getColor(this, R.color.dimmedBackground)
            val startColor: Int = ContextCompat.getColor(this, R.color.colorWhite)
            SLViewUtils.generateAnimationSetForDimFadeIn(dimmedImageViewSubscription, startColor, endColor,
                    300L, window).start()
        }
    }

    // Mirrors enableLoadingDim: it fades back to white only if the dim is visible, so calling it
    // with no dim showing does nothing.
    fun disableLoadingDim() {
        if (dimmedImageViewSubscription.visibility == View.VISIBLE) {
            val startColor: Int = ContextCompat.getColor(this, R.color.dimmedBackground)
            val endColor: Int = ContextCompat.getColor(this, R.color.colorWhite)
            SLViewUtils.generateAnimationSetForDimFadeOut(dimmedImageViewSubscription, startColor, endColor,
                    300L, window).start()
        }

    }

    fun displayErrorDialog(title: String?, message: String?) {
        val fragment = ErrorDialogFragment.newInstance(title, message)
        fragment.show(supportFragmentManager, "Error Dialog")
    }

    // The visibility argument applies only to the target layout, and hideAllLayouts hides every
    // other state layout whatever value is passed.
    fun setVisiblityOfUpgradeExpired(visibility: Int) {

        hideAllLayouts()
        displayCloseLayout()

        premiumOfferImageView.visibility = View.VISIBLE
        upgradeExpiredLayout.visibility = visibility
    }

    fun setVisiblityOfNotUpgraded(visibility: Int) {

        hideAllLayouts()
        displayCloseLayout()

        premiumOfferImageView.visibility = View.VISIBLE
        notUpgradedLayout.visibility = visibility
    }

    // This is the only state that leaves closeLayout hidden; here the way out is the "not now"
    // text view, which is wired to the close handler.
    fun setVisiblityOfNotInitialUpgraded(visibility: Int) {

        hideAllLayouts()

        premiumOfferImageView.visibility = View.VISIBLE
        notUpgradedInitialLayout.visibility = visibility
    }

    fun displayCloseLayout() {
        closeLayout.visibility = View.VISIBLE
    }

    // Replaces the default weights with the current-subscription weights from integer resources.
    // The layoutParams must be assigned back so the layout is re-measured, and the cast requires
    // both views to sit in a LinearLayout.
    fun setVisiblityOfUpgraded(visibility: Int) {

        hideAllLayouts()
        displayCloseLayout()

        var param = headerLayout.layoutParams as LinearLayout.LayoutParams
        param.weight = resources.getInteger(R.integer.subscription_header_layout_weight_for_current_subscription).toFloat()
        headerLayout.layoutParams = param

        var descParam = descriptionLayout.layoutParams as LinearLayout.LayoutParams
        descParam.weight = resources.getInteger(R.integer.subscription_description_layout_weight_for_current_subscription).toFloat()
        descriptionLayout.layoutParams = descParam

        premiumCurrentPlanImageView.visibility = View.VISIBLE
        upgradedLayout.visibility = visibility
    }

    // Puts the default header and description weights back, so leaving the upgraded state restores
    // the normal proportions.
    fun hideAllLayouts() {

        var param = headerLayout.layoutParams as LinearLayout.LayoutParams
        param.weight = resources.getInteger(R.integer.subscription_header_layout_default_weight).toFloat()
        headerLayout.layoutParams = param

        var descParam = descriptionLayout.layoutParams as LinearLayout.LayoutParams
        descParam.weight = resources.getInteger(R.integer.subscription_description_layout_default_weight).toFloat()
        descriptionLayout.layoutParams = descParam

        premiumOfferImageView.visibility = View.GONE
        premiumCurrentPlanImageView.visibility = View.GONE
        upgradeExpiredLayout.visibility = View.GONE
        notUpgradedLayout.visibility = View.GONE
        notUpgradedInitialLayout.visibility = View.GONE
        upgradedLayout.visibility = View.GONE
        closeLayout.visibility = View.GONE
    }

    fun setRenewalDateText(renewalDateText: String) {
        autoRenewDateTextView.setText(renewalDateText)
    }

    fun setAutoRenewText(autoRewnewText: String) {
        autoRenewTextView.setText(autoRewnewText)
    }

    fun enableLoadingProgressBar() {
        subscriptionLoadingProgressBar.visibility = View.VISIBLE
    }

    // The presenter is notified before the default back handling finishes the activity and so
    // plays the slide-down exit.
    override fun onBackPressed() {
        presenter.notifyOfBackButtonPressed()
        super.onBackPressed()
    }
}
