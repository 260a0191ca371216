/*
 * Shows a vertical list of family members to pick from and hands every decision to
 * SelectMemberPresenter. Lifecycle events, back presses, taps on the add button and row selections
 * are all forwarded to the presenter. The presenter then calls back into the public methods here
 * to open the member dialog, hide the back button or finish with a result. A dim overlay fades in
 * when the dialog activity starts and fades out on resume; each fade runs only when the overlay's
 * current visibility allows it.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.SelectMemberAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.SelectMemberPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.SLViewUtils

class SelectMemberActivity : AppCompatActivity() {

    lateinit var selectMemberRecyclerView: RecyclerView
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var selectMemberAdapter: SelectMemberAdapter
    lateinit var selectMemberPresenter: SelectMemberPresenter
    var isBypassable = false
        /**
         * JvmName gives Java callers the accessor names isBypassable() and setBypassable().
         */
        @JvmName("isBypassable")
        get
        @JvmName("setBypassable")
        set

    /**
     * The presenter is read only when the click happens, so this listener can be built before
     * onCreate assigns it.
     */
    internal var fabClickListener: View.OnClickListener = View.OnClickListener { selectMemberPresenter.notifyPresenterOfAddFamilyMember() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_member)

        setSupportActionBar(findViewById(R.id.selectMemberToolbar))
        if (supportActionBar != null)
            // An empty built-in title leaves the activity title to show only in the custom
            // TextView below.
            supportActionBar!!.setTitle("")
        findViewById<TextView>(R.id.selectMemberTitleTextView).text = title

        selectMemberPresenter = SelectMemberPresenter(this)

        initRecyclerView()
        initFAB()
        // This slide-up entrance pairs with the slide-down exit set in finish.
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
        selectMemberPresenter.notifyPresenterOfOnCreate()
    }

    override fun onResume() {
        super.onResume()
        // This clears the dim left by startMemberDialogActivity when the user returns from the
        // dialog.
        disableLoadingDim()
        selectMemberPresenter.notifyPresenterOfOnResume()
    }

    private fun initRecyclerView() {
        selectMemberRecyclerView = findViewById(R.id.memberRecyclerView)
        linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        selectMemberRecyclerView.layoutManager = linearLayoutManager
        selectMemberAdapter = SelectMemberAdapter(this)
        selectMemberRecyclerView.adapter = selectMemberAdapter
    }

    private fun initFAB() {
        findViewById<ImageView>(R.id.addMemberSelectActivityFAB).setOnClickListener(fabClickListener)
    }

    /**
     * This overload takes a View, as a click handler does, and makes the same presenter call as
     * the system back key.
     */
    fun onBackPressed(v: View) {
        selectMemberPresenter.notifyPresenterOfBackPressed()
    }

    fun startMemberDialogActivity(familyMember: FamilyMember) {
        val memberIntent = Intent(this@SelectMemberActivity, FamilyDialogActivity::class.java)
        // The cast selects the Parcelable putExtra overload and throws ClassCastException if
        // FamilyMember is not Parcelable.
        memberIntent.putExtra("family_member", familyMember as Parcelable)
        memberIntent.putExtra("AVOID_DIM_ANIMATION", false)
        memberIntent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        memberIntent.putExtra("hide_remove_button_boolean", true)
        startActivity(memberIntent)
        enableLoadingDim()
    }

    fun enableLoadingDim() {
        // The visibility check stops repeated calls from restarting the fade. Both fades last 300
        // ms and pass the two colours in opposite order.
        if (findViewById<View>(R.id.dimmedImageView).visibility != View.VISIBLE) {
            val fromColor = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val toColor = ContextCompat.getColor(this, R.color.colorPrimarySync)
            val v = findViewById<ImageView>(R.id.dimmedImageView)
            SLViewUtils.generateAnimationSetForDimFadeIn(v, toColor, fromColor, 300, getWindow()).start()
        }
    }

    fun disableLoadingDim() {
        if (findViewById<View>(R.id.dimmedImageView).visibility == View.VISIBLE) {
            val fromColor = ContextCompat.getColor(this, R.color.dimStatusBarSync)
            val toColor = ContextCompat.getColor(this, R.color.colorPrimarySync)
            val v = findViewById<ImageView>(R.id.dimmedImageView)

            SLViewUtils.generateAnimationSetForDimFadeOut(v, fromColor, toColor, 300, getWindow()).start()
        }
    }

    fun notifyPresenterOfSelectedFamilyMember(familyMember: FamilyMember) {
        selectMemberPresenter.notifyPresenterOfSelectedFamilyMember(familyMember)
    }

    fun completeActivity(resultCode: Int) {
        // The result is set before finish so that the calling activity receives it.
        setResult(resultCode)
        finish()
    }

    /**
     * Every exit, including completeActivity, plays the slide-down animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }

    /**
     * super is not called, so the screen closes only when the presenter calls completeActivity or
     * finish.
     */
    override fun onBackPressed() {
        selectMemberPresenter.notifyPresenterOfBackPressed()
    }

    fun notifyViewToRemoveBackButton() {
        // INVISIBLE keeps the button's space in the layout, so the toolbar does not shift.
        findViewById<ImageView>(R.id.selectMemberBackButtonImageView).visibility = View.INVISIBLE
    }

}
