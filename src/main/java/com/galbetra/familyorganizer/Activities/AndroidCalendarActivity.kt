/*
 * Shows the device's calendars as a passive view driven by AndroidCalendarPresenter: lifecycle
 * events, container clicks and spinner selections go straight to the presenter, which calls the
 * public setters back to update text, spinner, colour indicator and list. onCreate must set the
 * layout, then create the presenter, then the list and listeners, because each step uses the one
 * before it. Entering and finishing use mirror-image slide transitions.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.galbetra.familyorganizer.Adapters.AndroidCalendarAdapter
import com.galbetra.familyorganizer.Adapters.AndroidCalendarSpinnerAdapter
import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.Presenter.AndroidCalendarPresenter
import com.galbetra.familyorganizer.R
import kotlinx.android.synthetic.main.activity_android_calendar.*

class AndroidCalendarActivity : AppCompatActivity() {

    // Created in onCreate before any listener is attached, so every callback below can rely on it.
    lateinit var androidCalendarPresenter: AndroidCalendarPresenter
    // Assigned in initRecyclerView; calendarModelChangeData and both notify methods throw if they
    // run before onCreate has done so.
    lateinit var androidCalendarRecyclerAdapter: AndroidCalendarAdapter
    // Replaced by a new instance on every setAndroidCalendarSpinnerAdapterData call rather than
    // updated in place.
    lateinit var androidCalendarSpinnerAdapter: AndroidCalendarSpinnerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_android_calendar)

        setSupportActionBar(androidCalendarToolbar)
        supportActionBar?.title = ""

        // The action bar title was blanked above, so the activity title is shown in the layout's
        // own TextView instead.
        androidCalendarTitleTextView.text = title

        androidCalendarPresenter = AndroidCalendarPresenter(this)

        initRecyclerView()

        initListeners()

        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)
    }

    override fun onResume() {
        super.onResume()

        androidCalendarPresenter.notifyPresenterOfOnResume()
    }

    // Passes a list row's model and adapter position to the presenter unchanged.
    fun notifyPresenterOfItemClick(newCalendarModel: AndroidCalendarModel, adapterPosition: Int)
    {
        androidCalendarPresenter.notifyPresenterOfItemClick(newCalendarModel, adapterPosition)
    }

    private fun initRecyclerView()
    {
        // initialize the Adapter
        androidCalendarRecyclerAdapter = AndroidCalendarAdapter(this)
        androidCalendarRecyclerView.adapter = androidCalendarRecyclerAdapter
        androidCalendarRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        // Stops the list from taking focus in touch mode.
        androidCalendarRecyclerView.isFocusableInTouchMode = false
    }

    private fun initListeners()
    {
        fromFamilyCalendarContainer.setOnClickListener{
            androidCalendarPresenter.notifyPresenterOfFromFamilyContainerClick()
        }

        toFamilyCalendarContainer.setOnClickListener{
            androidCalendarPresenter.notifyPresenterOfToFamilyContainerClick()
        }

        // Spinner also reports selections made in code, such as setSpinnerPosition or a newly set
        // adapter, so the presenter receives those positions too.
        fromCalendarSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                androidCalendarPresenter.notifyPresenterOfFromCalendarSpinnerItemSelected(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // Do Nothing
            }
        }
    }

    fun setCalendarStateText(string: String)
    {
        allCalendarsStateTextView.text = string
    }

    fun setAndroidCalendarSpinnerAdapterData(intervalList: List<AndroidCalendarModel>) {
        // instantiating the adapter to handle the Spinner list view
        androidCalendarSpinnerAdapter = AndroidCalendarSpinnerAdapter(this, intervalList, R.layout.spinner_item_bigger_text_regular_font)
        fromCalendarSpinner.adapter = androidCalendarSpinnerAdapter
    }

    fun setSpinnerPosition(position: Int)
    {
        fromCalendarSpinner.setSelection(position)
    }

    fun setFromCalendarText(string: String)
    {
        fromCalendarTextView.text = string
    }

    fun setFromCalendarIndicatorColor(colorCode: Int)
    {
        // valueOf builds a tint with one ARGB colour for every view state.
        fromCalendarColorImageView.backgroundTintList = ColorStateList.valueOf(colorCode)
    }

    // Expects one of the View.VISIBLE, INVISIBLE or GONE constants.
    fun setFromCalendarIndicatorVisibility(visibility: Int)
    {
        fromCalendarColorImageView.visibility = visibility
    }

    fun startCalendarStateTextViewAnimation(anim: Animation) {
        allCalendarsStateTextView.startAnimation(anim)
    }

    fun calendarModelChangeData(newData: List<AndroidCalendarModel>)
    {
        // Swaps the whole list and then forces every visible row to rebind.
        androidCalendarRecyclerAdapter.androidCalendarModelList = newData
        androidCalendarRecyclerAdapter.notifyDataSetChanged()
    }

    fun notifyAdapterOfItemChange(adapterPosition: Int)
    {
        // Rebinds only the row at this position, leaving the others untouched.
        androidCalendarRecyclerAdapter.notifyItemChanged(adapterPosition)
    }

    fun notifyAdapterOfDataSetChange()
    {
        androidCalendarRecyclerAdapter.notifyDataSetChanged()
    }

    fun startCreateNewCalendarDialog()
    {
        startActivity(Intent(this, NewCalendarDialogActivity::class.java))
    }

    // Takes a View, so it overloads rather than overrides the system back callback, fitting an XML
    // onClick; the presenter decides what happens.
    fun onBackPressed(v: View)
    {
        androidCalendarPresenter.notifyPresenterOfOnBackPressed()
    }

    override fun finish() {
        super.finish()
        // Called right after super.finish so the exit uses the reverse of the slide applied in
        // onCreate.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }
}
