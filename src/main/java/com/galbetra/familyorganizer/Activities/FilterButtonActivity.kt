/*
 * Shows an overlay of floating buttons, one card per family member, stacked above a main button,
 * and hands every tap, back press and pre-draw event to FilterButtonPresenter. The presenter is
 * created in onCreate, and the activity exposes inflateFab, notifyViewOfNoAd and the finish
 * methods for it to call. Each inflateFab call inflates one card and places it one step above the
 * previous card using the running dpAddition offset. It then starts an asynchronous load of the
 * member's profile picture and passes the card back to the presenter.
 */
package com.galbetra.familyorganizer.Activities

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.google.android.gms.ads.AdView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.FilterButtonPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.dpToPixels
import com.galbetra.familyorganizer.getCircularDrawable
import com.galbetra.familyorganizer.utils.BitmapLoadListener

import java.lang.ref.WeakReference

class FilterButtonActivity : AppCompatActivity() {
    lateinit var presenter: FilterButtonPresenter

    val floatingImageViews: MutableList<CardView> = mutableListOf()
    val imageViewOffsets: MutableList<Float> = mutableListOf()
    private var dpAddition: Float = 0f

    var isFabOpen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_button)

        presenter = FilterButtonPresenter(this)

        findViewById<CardView>(R.id.fab).setOnClickListener(onClickListener())

        // Bottom margin for the first card, 90 dp in pixels. It must be set before the presenter
        // is notified below, because inflateFab reads it.
        dpAddition = 90.dpToPixels(this).toFloat()
        overridePendingTransition(R.anim.fade_in_shorter, 0)

        presenter.notifyPresenterOfOnCreateCompleted()

        // This listener stays registered, so it fires before every frame, not just the first one.
        findViewById<RelativeLayout>(R.id.rootLayout).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener object itself is passed to the presenter, and returning true lets
                // the draw go ahead.
                presenter.notifyPresenterOfPreDrawComplete(this)
                return true
            }
        })
    }

    /**
     * super is not called, so the back key does not close the activity by itself; whether it
     * closes is up to the presenter.
     */
    override fun onBackPressed() {
        presenter.notifyPresenterOfBackButtonPress()
    }

    /**
     * Does nothing when familyMember is null. Each card's bottom margin is the current dpAddition,
     * which then grows by 70 dp, so cards stack upward at 90, 160, 230 dp and so on. The margin is
     * measured from the ad area when adsNeeded is true, or from the bottom of the layout
     * otherwise.
     */
    fun inflateFab(adsNeeded: Boolean, familyMember: FamilyMember?) {
        familyMember?.let {
            val inflater = LayoutInflater.from(this)
            val card: CardView = inflater.inflate(R.layout.item_fab, findViewById<RelativeLayout>(R.id.rootLayout), false) as CardView

            // The load callback holds only a weak reference, so a pending image load does not keep
            // a closed activity alive; if the activity is gone, the result is dropped.
            val weakActivity: WeakReference<FilterButtonActivity> = WeakReference(this@FilterButtonActivity)

            // Members with a null or blank profile image name skip the load and keep the layout's
            // default image.
            if(!(familyMember.profileImageName.isNullOrBlank())){
                DBDataSource.getInstance(applicationContext).getFamilyMemberAttachment(familyMember, object: BitmapLoadListener{
                    override fun onCompleted(bitmap: Bitmap?) {
                        weakActivity.get()?.let { activity ->
                            activity.runOnUiThread {
                                // runOnUiThread keeps the view update on the main thread whatever
                                // thread the callback arrives on; a null bitmap sets a null
                                // drawable.
                                card.findViewById<ImageView>(R.id.imageView).setImageDrawable(bitmap?.getCircularDrawable(activity))
                            }
                        }
                    }

                    override fun onFailure(error: String) {

                    }
                })
            }

            val fabParam = card.layoutParams as RelativeLayout.LayoutParams

            val topMargin: Int = fabParam.topMargin
            val rightMargin: Int = fabParam.rightMargin

            fabParam.setMargins(fabParam.leftMargin, topMargin, rightMargin, dpAddition.toInt())

            if(adsNeeded){
                fabParam.addRule(RelativeLayout.ABOVE, R.id.blankAdLayout)
            } else {
                fabParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }

            card.setLayoutParams(fabParam)

            // The member is stored on the card, so the presenter can recover it from the card it
            // receives on click.
            card.tag = familyMember

            findViewById<RelativeLayout>(R.id.rootLayout).addView(card)

            this.dpAddition += 70.dpToPixels(this).toFloat()

            presenter.notifyPresenterOfFabAddition(card, familyMember)

            // The click is taken on the inner image, but the whole card is what gets forwarded.
            card.findViewById<ImageView>(R.id.imageView).setOnClickListener {
                presenter.notifyPresenterOfButtonClick(card)
            }
        }
    }

    private fun onClickListener(): View.OnClickListener {
        return View.OnClickListener { v: View? ->
            when (v!!.id) {
                R.id.fab -> presenter
                        .notifyPresenterOfMainFabClicked()
            }
        }
    }

    fun finishActivityWithAnimation() {
        val anim = AnimationUtils.loadAnimation(this, R.anim.fade_out_shorter)
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {}
            override fun onAnimationEnd(animation: Animation?) {
                findViewById<RelativeLayout>(R.id.tintedLayout).visibility = View.INVISIBLE
                finishActivityWithoutAnimation()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        // The fade-out animation is prepared but never started; the activity finishes right away.
        finishActivityWithoutAnimation()
    }

    /**
     * No enter animation is used for the screen underneath, while this one fades out.
     */
    fun finishActivityWithoutAnimation() {
        this.finish()
        overridePendingTransition(0, R.anim.fade_out_shorter)
    }

    /**
     * Removes the ad view from the layout and pins the main button to the bottom of the root
     * layout. The as? cast leaves the button unchanged if its params are not RelativeLayout
     * params, and assigning the params back makes the view lay out again.
     */
    fun notifyViewOfNoAd() {
        findViewById<AdView>(R.id.blankAdLayout).visibility = View.GONE
        val fabParams = findViewById<CardView>(R.id.fab).layoutParams as? RelativeLayout.LayoutParams
        fabParams?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        fabParams?.let {
            findViewById<CardView>(R.id.fab).layoutParams = it
        }
    }
}
