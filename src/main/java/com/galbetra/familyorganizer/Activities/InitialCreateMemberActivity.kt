/*
 * Runs the first-time screen where family members are created, showing them in a vertical
 * RecyclerView and handing every click, resume and calendar-permission result to an
 * InitialCreateMemberPresenter. The presenter calls back into the public methods here to dim the
 * screen while loading, relabel the complete button, pad the layout, recolor the status bar or
 * start MainActivity. onCreate must run before any of those callbacks, because the presenter, the
 * adapter and the display metrics are lateinit properties filled there.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Adapters.InitialCreateMemberAdapter
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.InitialCreateMemberPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_initial_create_member.*

class InitialCreateMemberActivity : AppCompatActivity() {
    lateinit var initialCreateMemberPresenter: InitialCreateMemberPresenter
    lateinit var initialMemberRecyclerView: RecyclerView
    lateinit var initialCreateMemberAdapter: InitialCreateMemberAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    // Holds the Resources DisplayMetrics object, overwritten in onCreate with the default
    // display's values. getCenterVerticalDisplayPx throws UninitializedPropertyAccessException if
    // called before that.
    lateinit var displayMetrics: DisplayMetrics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_initial_create_member)
        setSystemBarTheme(false)
        // Built before the recycler view and button setup, since the adapter receives this
        // activity and the listener lambdas read the presenter when clicked.
        initialCreateMemberPresenter = InitialCreateMemberPresenter(this)
        displayMetrics = resources.displayMetrics
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        initRecyclerView()
        initFAB()
        initButtons()
        // Replaces the default entry transition with short fade animations.
        overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short)
    }

    override fun onResume() {
        super.onResume()
        initialCreateMemberPresenter.notifyPresenterOfOnResume()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PermissionManager.REQUEST_CODE_FOR_CALENDAR) {
            // An empty grantResults array, as after an interrupted request, gives null and is
            // treated as denied. Only the first entry is checked, and 0 is
            // PackageManager.PERMISSION_GRANTED.
            val result = grantResults.firstOrNull()
            val hasPermission = result != null && result == 0
            initialCreateMemberPresenter.notifyPresenterOfCalendarAccessPermissionResult(hasPermission)
        }
    }

    fun disableLoadingDim() {
        // Posts to the UI thread, so the presenter may call this from a background thread.
        this@InitialCreateMemberActivity.runOnUiThread(Runnable {
            // Skips the fade-out when the overlay is already hidden, so repeated calls do not
            // restart the animation.
            if (dimmedLoading.visibility == View.VISIBLE) {
                val fromColor = ContextCompat.getColor(this@InitialCreateMemberActivity, R.color.dimmedBackground)
                val toColor = ContextCompat.getColor(this@InitialCreateMemberActivity, R.color.colorWhite)
                SLViewUtils.generateAnimationSetForDimFadeOut(dimmedLoading, fromColor, toColor, 300, window).start()
            }
        })
    }

    // Unlike disableLoadingDim, this touches views directly, so it must be called on the UI
    // thread.
    fun enableLoadingDim() {
        if (dimmedLoading.visibility != View.VISIBLE) {
            val fromColor = ContextCompat.getColor(this@InitialCreateMemberActivity, R.color.dimmedBackground)
            val toColor = ContextCompat.getColor(this@InitialCreateMemberActivity, R.color.colorWhite)
            // The colors are passed in reverse of the fade-out, animating from white to the dimmed
            // color over 300 ms.
            SLViewUtils.generateAnimationSetForDimFadeIn(dimmedLoading, toColor, fromColor, 300, window).start()
        }

    }

    fun initLayoutPadding() {
        // Top padding equal to the status bar height keeps content from drawing under the status
        // bar.
        this.rootRelativeLayout.setPadding(0, getStatusBarHeight(), 0, 0)
    }

    // The click listeners are property initializers created with the activity; the presenter is
    // looked up only when a click happens.
    internal var fabClickListener: View.OnClickListener = View.OnClickListener { initialCreateMemberPresenter.notifyPresenterOfAddFamilyMember() }

    internal var completeClickListener: View.OnClickListener = View.OnClickListener { initialCreateMemberPresenter.notifyPresenterOfSkipButtonClick() }

    internal var cancelCompleteClickListener: View.OnClickListener = View.OnClickListener { initialCreateMemberPresenter.notifyPresenterOfSkipDialogCancelClick() }

    internal var completeConfirmClickListener: View.OnClickListener = View.OnClickListener { initialCreateMemberPresenter.notifyPresenterOfSkipDialogConfirmClick() }

    fun initButtons() {
        completeButton.setOnClickListener(completeClickListener)
        cancelCompleteButton.setOnClickListener(cancelCompleteClickListener)
        completeConfirmButton.setOnClickListener(completeConfirmClickListener)
        notNowButton.setOnClickListener {
            initialCreateMemberPresenter.notifyPresenterOfCalendarNotNowClick()
        }
        allowButton.setOnClickListener {
            initialCreateMemberPresenter.notifyPresenterOfCalendarAllowClick()
        }
    }

    private fun initRecyclerView() {
        initialMemberRecyclerView = familyInitialMemberRecyclerView
        linearLayoutManager = LinearLayoutManager(this@InitialCreateMemberActivity, RecyclerView.VERTICAL, false)
        initialMemberRecyclerView.setLayoutManager(linearLayoutManager)
        initialCreateMemberAdapter = InitialCreateMemberAdapter(this)
        initialMemberRecyclerView.setAdapter(initialCreateMemberAdapter)
    }

    private fun initFAB() {
        addInitialMemberFAB.setOnClickListener(fabClickListener)
    }

    // This overload takes a View so a layout onClick attribute can reference it; it performs the
    // normal back navigation.
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun startMainActivity() {
        val intent = Intent(this@InitialCreateMemberActivity, MainActivity::class.java)
        // Tells MainActivity not to play its animation.
        intent.putExtra("ANIMATION_NEEDED", false)
        startActivity(intent)
    }

    fun notifyPresenterOfEditFamilyMember(familyMember: FamilyMember) {
        initialCreateMemberPresenter.notifyPresenterOfEditFamilyMember(familyMember)
    }

    fun setCompleteButtonText(buttonText: String) {
        completeButton.text = buttonText
    }

    // Passing false sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives dark status bar icons for a
    // light background. Passing true clears only that bit and leaves the other visibility flags
    // unchanged.
    private fun setSystemBarTheme(pIsDark: Boolean) {
        var view: View = window.decorView
        var flags = view.systemUiVisibility
        if (pIsDark) {
            flags = view.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        } else {
            flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.decorView.systemUiVisibility = flags
    }

    fun getStatusBarHeight(): Int {
        // Looks up the platform dimension by name. An id of 0 means it was not found, and the
        // method then returns 0 padding.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    fun getCenterVerticalDisplayPx(): Int {
        // Integer division rounds down, so heights of 1920 and 1921 pixels both give 960.
        return displayMetrics.heightPixels / 2
    }

    fun changeStatusBarColor(colorResource: Int) {
        val window = window
        // draw the status bar background ourselves and drop the translucent status flag
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // colorResource is a color resource id resolved through ContextCompat, not a packed ARGB
        // value.
        window.statusBarColor = ContextCompat.getColor(this, colorResource)
    }
}
