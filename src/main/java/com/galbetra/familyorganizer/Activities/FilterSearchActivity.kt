/*
 * Presents a search-filter form with start and end date fields, an on/off switch per category and
 * a horizontal list of family members. Every click is forwarded to FilterSearchPresenter, which
 * reads the form back through the getters and changes it through the setters. The activity keeps
 * no filter state apart from its views. Each date field holds display text plus the chosen Date in
 * its view tag. onCreate creates the presenter and builds the views and listeners before it
 * reports that creation is complete.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.galbetra.familyorganizer.Adapters.LargeIconFamilyAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.FilterSearchPresenter
import com.galbetra.familyorganizer.R

import androidx.appcompat.app.AppCompatActivity

import java.util.Date

class FilterSearchActivity : AppCompatActivity() {
    lateinit var presenter: FilterSearchPresenter
    /**
     * Created in initViews. changeFamilyList reads it, so calling that method before initViews
     * throws because the property is lateinit.
     */
    lateinit var familyRecyclerAdapter: LargeIconFamilyAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter_search)

        setSupportActionBar(findViewById<Toolbar>(R.id.detailToolbar))
        // The toolbar's built-in title is hidden, and the activity title is shown in the layout's
        // own TextView instead.
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        findViewById<TextView>(R.id.titleTextView).text = title

        presenter = FilterSearchPresenter(this)

        // The adapter and listeners exist before the presenter is told onCreate finished, so
        // anything it calls from that notification finds them ready.
        initViews()
        initListeners()

        presenter.notifyPresenterOfOnCreateCompleted()

        // Slides this screen up while the previous one holds still; finish plays the reverse.
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
    }

    private fun initViews() {
        findViewById<RecyclerView>(R.id.horizontalTodoRecyclerView).layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false)
        familyRecyclerAdapter = LargeIconFamilyAdapter(this)

        findViewById<RecyclerView>(R.id.horizontalTodoRecyclerView).adapter = familyRecyclerAdapter
    }

    private fun initListeners() {
        // Tapping a date field does not type into it; the presenter is told which field was
        // tapped.
        findViewById<TextInputEditText>(R.id.startDateEditText).setOnClickListener {
            presenter.notifyPresenterOfStartDateEditTextClick()
        }
        findViewById<TextInputEditText>(R.id.endDateEditText).setOnClickListener {
            presenter.notifyPresenterOfEndDateEditTextClick()
        }

        // A tap anywhere on a category row is forwarded, separately from the switch inside that
        // row.
        findViewById<RelativeLayout>(R.id.calendarContainer).setOnClickListener {
                presenter.notifyPresenterOfCalendarContainerClick()
        }
        findViewById<RelativeLayout>(R.id.todoContainer).setOnClickListener {
                presenter.notifyPresenterOfTodoContainerClick()
        }
        findViewById<RelativeLayout>(R.id.recipeContainer).setOnClickListener {
                presenter.notifyPresenterOfRecipeContainerClick()
        }
        findViewById<RelativeLayout>(R.id.checkListContainer).setOnClickListener {
                presenter.notifyPresenterOfCheckListContainerClick()
        }
        findViewById<RelativeLayout>(R.id.stickyNotesContainer).setOnClickListener {
                presenter.notifyPresenterOfStickyNotesContainerClick()
        }
        findViewById<RelativeLayout>(R.id.journalContainer).setOnClickListener {
                presenter.notifyPresenterOfJournalContainerClick()
        }
        findViewById<RelativeLayout>(R.id.walletContainer).setOnClickListener {
                presenter.notifyPresenterOfWalletContainerClick()
        }
    }

    /**
     * Returns the Date stored by setStartDateEditTextTextAndTag. The cast throws if no date has
     * been stored yet (null tag) or if the tag holds another type.
     */
    fun getStartDateEditTextTag(): Date {
        return findViewById<TextInputEditText>(R.id.startDateEditText).tag as Date
    }

    fun getEndDateEditTextTag(): Date {
        return findViewById<TextInputEditText>(R.id.endDateEditText).tag as Date
    }

    fun getIsCheckedForCalendarSwitch(): Boolean {
        return findViewById<Switch>(R.id.calendarSwitch).isChecked
    }

    fun getIsCheckedForTodoSwitch(): Boolean {
        return findViewById<Switch>(R.id.todoSwitch).isChecked
    }

    fun getIsCheckedForRecipeSwitch(): Boolean {
        return findViewById<Switch>(R.id.recipeSwitch).isChecked
    }

    fun getIsCheckedForCheckListSwitch(): Boolean {
        return findViewById<Switch>(R.id.checkListSwitch).isChecked
    }

    fun getIsCheckedForStickyNotesSwitch(): Boolean {
        return findViewById<Switch>(R.id.stickyNotesSwitch).isChecked
    }

    fun getIsCheckedForJournalSwitch(): Boolean {
        return findViewById<Switch>(R.id.journalSwitch).isChecked
    }

    fun getIsCheckedForWalletSwitch(): Boolean {
        return findViewById<Switch>(R.id.walletSwitch).isChecked
    }

    /**
     * The text is for display only; the tag carries the actual Date that the getter returns, so
     * both are set together.
     */
    fun setStartDateEditTextTextAndTag(text: String, startDate: Date) {
        findViewById<TextInputEditText>(R.id.startDateEditText).setText(text)
        findViewById<TextInputEditText>(R.id.startDateEditText).tag = startDate
    }

    fun setEndDateEditTextTextAndTag(text: String, endDate: Date) {
        findViewById<TextInputEditText>(R.id.endDateEditText).setText(text)
        findViewById<TextInputEditText>(R.id.endDateEditText).tag = endDate
    }

    fun setCalendarSelection(selection: Boolean) {
        findViewById<Switch>(R.id.calendarSwitch).isChecked = selection
    }

    fun setTodoSelection(selection: Boolean) {
        findViewById<Switch>(R.id.todoSwitch).isChecked = selection
    }

    fun setRecipesSelection(selection: Boolean) {
        findViewById<Switch>(R.id.recipeSwitch).isChecked = selection
    }

    fun setChecklistSelection(selection: Boolean) {
        findViewById<Switch>(R.id.checkListSwitch).isChecked = selection
    }

    fun setStickyNotesSelection(selection: Boolean) {
        findViewById<Switch>(R.id.stickyNotesSwitch).isChecked = selection
    }

    fun setJournalSelection(selection: Boolean) {
        findViewById<Switch>(R.id.journalSwitch).isChecked = selection
    }

    fun setWalletSelection(selection: Boolean) {
        findViewById<Switch>(R.id.walletSwitch).isChecked = selection
    }

    /**
     * Used together with setIsEnabledForViews to dim rows; alpha runs from 0 (invisible) to 1
     * (opaque).
     */
    fun setRecipesContainerAlpha(opacity: Float) {
        findViewById<RelativeLayout>(R.id.recipeContainer).alpha = opacity
    }

    fun setChecklistContainerAlpha(opacity: Float) {
        findViewById<RelativeLayout>(R.id.checkListContainer).alpha = opacity
    }

    fun setStickyNotesContainerAlpha(opacity: Float) {
        findViewById<RelativeLayout>(R.id.stickyNotesContainer).alpha = opacity
    }

    fun setJournalContainerAlpha(opacity: Float) {
        findViewById<RelativeLayout>(R.id.journalContainer).alpha = opacity
    }

    fun setIsEnabledForViews(isEnabled: Boolean) {
        findViewById<Switch>(R.id.recipeSwitch).isEnabled = isEnabled
        findViewById<RelativeLayout>(R.id.recipeContainer).isClickable = isEnabled
        findViewById<Switch>(R.id.checkListSwitch).isEnabled = isEnabled
        findViewById<RelativeLayout>(R.id.checkListContainer).isClickable = isEnabled
        findViewById<Switch>(R.id.stickyNotesSwitch).isEnabled = isEnabled
        findViewById<RelativeLayout>(R.id.stickyNotesContainer).isClickable = isEnabled
        findViewById<Switch>(R.id.journalSwitch).isEnabled = isEnabled
        findViewById<RelativeLayout>(R.id.journalContainer).isClickable = isEnabled
    }

    /**
     * This is an overload that takes a View, not an override of the system back handler, so the
     * system back key keeps its default behaviour.
     */
    fun onBackPressed(v: View) {
        presenter.notifyPresenterOfCancelPressed()
    }

    fun onDonePressed(v: View) {
        presenter.notifyPresenterOfDonePressed()
    }

    /**
     * Replaces the adapter's whole list and redraws every item, with no diffing.
     */
    fun changeFamilyList(familyList: List<FamilyMember>) {
        familyRecyclerAdapter.familyMemberList = familyList

        updateFamilyRecyclerAdapter()
    }

    private fun updateFamilyRecyclerAdapter() {
        familyRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Dims the box to 20% opacity, and removeCheckBoxTint restores full opacity. Only the look
     * changes; the checked state is untouched.
     */
    fun addCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 0.2f
    }

    fun removeCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 1f
    }


    /**
     * month follows DatePickerDialog's zero-based numbering (0 is January, 11 is December).
     * editTextType is carried into the listener so the presenter knows which field the picked date
     * belongs to.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, editTextType: AppConstants.EditTextType) {
        DatePickerDialog(this, getOnDateSetListener(editTextType), year, month, day).show()
    }

    private fun getOnDateSetListener(editTextType: AppConstants.EditTextType): DatePickerDialog.OnDateSetListener {
        // The picker view argument is ignored; year, month (still zero-based) and day go straight
        // to the presenter.
        return DatePickerDialog.OnDateSetListener { view, year, month, day ->
                presenter.notifyPresenterOfDatePickerResult(year, month, day, editTextType)
            }
    }

    /**
     * A dialog with only a title and an OK button, which just cancels it.
     */
    fun displayError() {
        val alertDialog = AlertDialog.Builder(this).create()
        alertDialog.setTitle("Please select at least one category to search.")
        alertDialog.setButton("OK") { dialog, _ ->
            dialog.cancel()
        }
        alertDialog.show()
    }

    /**
     * Overriding finish puts the slide-down exit on every call to finish, mirroring the slide-up
     * in onCreate: the screen below holds while this one slides away.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }
}
