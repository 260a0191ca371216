/*
 * Runs the dialog-style screen for creating, editing and deleting a calendar schedule, acting as
 * the view for CalendarDetailPresenter. onCreate inflates the layout, builds the adapters and
 * attaches the input listeners. Each listener forwards its event, with any relevant text or view,
 * to the presenter. The presenter then drives the screen through the public setters, show and hide
 * methods, pickers and dialogs defined here. The screen keeps little state of its own: the
 * schedule and flags in public fields, the chosen Android calendar id in a view tag, and a member
 * id returned from the family member editor. Picker and bottom-sheet callbacks carry an edit-text
 * type or a list position, so the presenter can tell which field or option a result belongs to.
 */
package com.galbetra.familyorganizer.Activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galbetra.familyorganizer.Adapters.AndroidCalendarSpinnerAdapter
import com.galbetra.familyorganizer.Adapters.HorizontalDetailRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.IntervalSpinnerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.BaseActivities.BaseDialogActivity
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AndroidCalendarModel
import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.Presenter.CalendarDetailPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CustomCalendarDialog.DatePickerBuilder
import com.galbetra.familyorganizer.utils.CustomCalendarDialog.OnSelectDateListener
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.RepeatNumberPicker
import com.galbetra.familyorganizer.utils.SLViewUtils

import java.util.Calendar

/**
 * Extends BaseDialogActivity and overrides its cancelTapped and positiveButtonTapped hooks near
 * the end of the class. The methods here only read or change views and open dialogs, and pass each
 * user action on to the presenter.
 */
class CalendarDetailActivity : BaseDialogActivity() {

    companion object {
        /**
         * Request code used when startEditMemberActivity opens the family member editor.
         * onActivityResult only acts on results that carry this same code, so both places must use
         * this constant.
         */
        const val EDIT_FAMILY_MEMBER = 0
    }

    /**
     * Starts as an empty Schedule, so the field is never null, even before anything fills it in.
     */
    var schedule = Schedule()
    var isNew = false                                                                   // To tell if this a new schedule or is deleting/editing an existing one
    /**
     * Assigned in onCreate before any listener can fire. setFamilyMemberAdapter depends on it, and
     * reading a lateinit field before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var horizontalDetailRecyclerAdapter : HorizontalDetailRecyclerAdapter
    /**
     * An empty string means no member id has come back yet. onActivityResult only replaces it with
     * a non-empty id.
     */
    var newlyCompletedFamilyMemberId = ""                                               // For tracking an id if we are currently editing a profile
    lateinit var presenter : CalendarDetailPresenter                                                       // Variable to hold a reference to our presenter
    var initializingRepeatSpinner = false                                                             // Boolean to track whether we are setting up the repeat spinners/UI
    /**
     * The monthly, yearly and Android calendar spinner adapters exist only after the matching
     * set...AdapterData method has run. Each call replaces the adapter held before it.
     */
    lateinit var monthlySpinnerAdapter : IntervalSpinnerAdapter
    lateinit var yearlySpinnerAdapter : IntervalSpinnerAdapter
    lateinit var androidCalendarSpinnerAdapter : AndroidCalendarSpinnerAdapter
    var fromAddButtonActivity: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run first because it restores fragments, including a reminder picker
        // that was open before the activity was recreated. The next line looks up that picker.
        // reminderNumberPickerListener is a property, so it is already initialised when it is
        // handed over here.
        super.onCreate(savedInstanceState)
        // A reminder picker restored with this screen answers to it again.
        (supportFragmentManager.findFragmentByTag("fragment_number_picker") as? RepeatNumberPicker)?.onRepeatNumberPickerListener = reminderNumberPickerListener
        // The layout is set before the presenter is built and before initListeners, because every
        // findViewById call below needs the inflated views.
        setContentView(R.layout.activity_calendar_detail)

        // Setup our presenter
        presenter =
            CalendarDetailPresenter(
                this
            )

        // Create and attatch the family member recycler view adapter
        findViewById<RecyclerView>(R.id.horizontalCalendarRecyclerView).layoutManager =
            LinearLayoutManager(this,
                LinearLayoutManager.HORIZONTAL,
                false)
        // The adapter starts without members. setFamilyMemberAdapter later replaces its list and
        // redraws it.
        horizontalDetailRecyclerAdapter =
            HorizontalDetailRecyclerAdapter(
                this
            )
        findViewById<RecyclerView>(R.id.horizontalCalendarRecyclerView).adapter = horizontalDetailRecyclerAdapter

        // Setup repeat spinner adapter and settings
        findViewById<Spinner>(R.id.repeatSpinner).adapter =
            ArrayAdapter(this, R.layout.spinner_item_bigger_text_right_aligned, presenter.retrieveRepeatArray())

        // Listeners are attached before notifyOnCreateComplete. Any view changes made in response
        // to that call can therefore already report back through them.
        initListeners()
        enableFullscreenMode(this)

        // Disable the default transition
        overridePendingTransition(0,0)
        // Last step of onCreate: the views, adapters and listeners are all in place when the
        // presenter is told setup is done.
        presenter.notifyOnCreateComplete()
    }

    /**
     * Registers the screen's listeners. Each one passes the event straight to a presenter method,
     * sometimes together with the current text or the views involved.
     */
    private fun initListeners() {

        // Setup switch listener
        findViewById<Switch>(R.id.allDaySwitch).setOnCheckedChangeListener { _, isChecked ->
            presenter.notifyPresenterOfSwitchChange(isChecked)
        }

        // Setup text edit click events
        findViewById<TextInputEditText>(R.id.startDateEditText).setOnClickListener {
            // The date and time fields react to taps rather than typing. Each has its own notify
            // method, so the presenter knows which of the four was tapped. openDatePickerDialog
            // and openTimePickerDialog take an EditTextType so a result can be routed back to the
            // right field.
            presenter.notifyPresenterOfStartDateEditTextClick()
        }
        findViewById<TextInputEditText>(R.id.startTimeEditText).setOnClickListener {
            presenter.notifyPresenterOfStartTimeEditTextClick()
        }
        findViewById<TextInputEditText>(R.id.endDateEditText).setOnClickListener {
            presenter.notifyPresenterOfEndDateEditTextClick()
        }
        findViewById<TextInputEditText>(R.id.endTimeEditText).setOnClickListener {
            presenter.notifyPresenterOfEndTimeEditTextClick()
        }

        // Detect when the root layout has been drawn
        findViewById<RelativeLayout>(R.id.layout).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            // A global layout callback fires on every layout pass, so it removes itself on its
            // first run. The presenter is therefore told only once, after the root layout has been
            // measured and placed.
            override fun onGlobalLayout() {
                // Remove listener and notify presenter of layout being drawn
                findViewById<RelativeLayout>(R.id.layout).viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.notifyPresenterOfRootLayoutDrawn()
            }

        })

        // Repeat until button
        findViewById<TextInputEditText>(R.id.repeatUntilEditText).setOnClickListener {
            presenter.notifyPresenterOfRepeatUntilClick()
        }

        findViewById<TextView>(R.id.openMaps).setOnClickListener {
            // Reads the location text at the moment of the tap, so the presenter gets what is
            // currently typed rather than a stored value.
            presenter.notifyPresenterOfOpenMapsClick(findViewById<ExtendedTextInputEditText>(R.id.locationEditText).text.toString())
        }

        // Multiple spinner (has multiple view styles)
        findViewById<Button>(R.id.multipleButtonWeekly).setOnClickListener {
            presenter.notifyPresenterOfMultipleButtonClick()
        }

        // Monthly repeat spinner
        findViewById<Spinner>(R.id.repeatMonthSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                // Do nothing for empty case
            }

            // A Spinner also reports a selection when an adapter is set or setSelection is called
            // in code. The presenter therefore receives positions from programmatic setup as well
            // as from the user.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                presenter.notifyPresenterOfRepeatMonthItemSelected(position)
            }
        }

        // Yearly repeat spinner
        findViewById<Spinner>(R.id.repeatYearlySpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                // Do nothing for empty case
            }

            // Works like the monthly spinner: only the position is passed, and its meaning depends
            // on the list given to setYearlySpinnerAdapterData.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                presenter.notifyPresenterOfRepeatYearItemSelected(position)
            }
        }

        // Repeat spinner (not the same as repeat until)
        findViewById<Spinner>(R.id.repeatSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                // Do nothing in case of no item
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Items come from presenter.retrieveRepeatArray(). Only items that are an
                // AppConstants.RepeatType are forwarded; any other item is silently ignored.
                val item = parent.getItemAtPosition(position)
                when (item) {
                    is AppConstants.RepeatType -> {
                        presenter.notifyPresenterOfRepeatItemSelected(item)
                    }
                }
            }
        }

        // Listen for clicked on reminder edit text to display reminder dialog
        findViewById<TextInputEditText>(R.id.reminderEditText).setOnClickListener {
            presenter.notifyPresenterOfReminderEditTextClick()
        }

        // Android Calendar spinner
        findViewById<Spinner>(R.id.androidCalendarSpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
                // None
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The position indexes the list given to setAndroidCalendarSpinnerAdapterData. A
                // change made through setAndroidCalendarSpinnerPosition arrives here too.
                presenter.notifyPresenterOfAndroidCalendarSpinnerItemSelected(position)
            }

        }

        // Cancel button
        findViewById<ImageButton>(R.id.cancelButton).setOnClickListener {
            presenter.notifyPresenterOfCancelButtonClick()
        }

        // Hide keyboard and set keyboard done to hide keyboard
        // Listen for the back button on notes (for hiding the keyboard)
        findViewById<ExtendedTextInputEditText>(R.id.notesEditText).setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Only the back key is handled. The notes field and its icon are passed together,
                // so the presenter can update both.
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    presenter.notifyPresenterOfBackPressedForEditText(findViewById<ExtendedTextInputEditText>(R.id.notesEditText), findViewById<ImageView>(R.id.dialogNotesImageView))
                }
            }

        })

        // Keyboard done button for notes
        findViewById<ExtendedTextInputEditText>(R.id.notesEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Returning true consumes the done action. Any other action returns false, so the
                // editor keeps its default handling.
                presenter.notifyPresenterOfIMEDoneClickForEditText(findViewById<ExtendedTextInputEditText>(R.id.notesEditText), findViewById<ImageView>(R.id.dialogNotesImageView))
                true
            } else {
                false
            }
        }

        // Hide keyboard and set keyboard done to hide keyboard
        // Listen for the back button on notes (for hiding the keyboard)
        findViewById<ExtendedTextInputEditText>(R.id.notesEditText).setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    presenter.notifyPresenterOfBackPressedForEditText(findViewById<ExtendedTextInputEditText>(R.id.notesEditText), findViewById<ImageView>(R.id.dialogNotesImageView))
                }
            }

        })

        // Keyboard done button for notes
        findViewById<ExtendedTextInputEditText>(R.id.notesEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.notifyPresenterOfIMEDoneClickForEditText(findViewById<ExtendedTextInputEditText>(R.id.notesEditText), findViewById<ImageView>(R.id.dialogNotesImageView))
                true
            } else {
                false
            }
        }

        // Listen for the back button on location (for hiding the keyboard)
        findViewById<ExtendedTextInputEditText>(R.id.locationEditText).setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    // Back on the location field is paired with the location icon, not the notes
                    // icon.
                    presenter.notifyPresenterOfBackPressedForEditText(findViewById<ExtendedTextInputEditText>(R.id.locationEditText), findViewById<ImageView>(R.id.dialogLocationImageView))
                }
            }

        })

        // Keyboard done button for location
        findViewById<ExtendedTextInputEditText>(R.id.locationEditText).setOnEditorActionListener { locationView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Done on the location field first sends the typed text, read from the view the
                // callback supplies. It then runs the same done handling as the other fields.
                presenter.notifyPresenterOfIMEDoneClickForLocationEditText(locationView.text.toString())
                presenter.notifyPresenterOfIMEDoneClickForEditText(findViewById<ExtendedTextInputEditText>(R.id.locationEditText), findViewById<ImageView>(R.id.dialogLocationImageView))
                true
            } else {
                false
            }
        }

        // Text change listener for location
        findViewById<ExtendedTextInputEditText>(R.id.locationEditText).addTextChangedListener(object : TextWatcher {
            // Fires after every change, including setText calls made through setLocationText, so
            // the presenter also sees text that was set in code.
            override fun afterTextChanged(s: Editable) {
                // When text changed notify presenter of location text change
                presenter.notifyPresenterOfLocationTextChanged(s.toString())
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // Hide keyboard and set keyboard done to hide keyboard
        // Listen for the back button on event name (for hiding the keyboard)
        findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    // The event name field is paired with the date icon rather than an icon of its
                    // own.
                    presenter.notifyPresenterOfBackPressedForEditText(findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText), findViewById<ImageView>(R.id.dialogDateImageView))
                }
            }

        })

        // Keyboard done button for event name
        findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.notifyPresenterOfIMEDoneClickForEditText(findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText), findViewById<ImageView>(R.id.dialogDateImageView))
                true
            } else {
                false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When returning from the family member editor, onActivityResult runs before onResume.
        // newlyCompletedFamilyMemberId is therefore already updated when the presenter is notified
        // here.
        presenter.notifyOnResumeComplete()
    }

    /**
     * Only the family member editor's result is handled. Any other request code, a result other
     * than RESULT_OK, a missing intent or an empty id leaves newlyCompletedFamilyMemberId
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == EDIT_FAMILY_MEMBER) {
            // If we added a new member then set our added member id
            if (resultCode == RESULT_OK) {
                // data may be null, for example when the editor closes without a result intent.
                // The ?. call then yields null instead of throwing, and the check below skips it.
                val memberId = data?.getStringExtra(FamilyDialogActivity.RETURN_SELECTED_MEMBER_ID)
                if (memberId != null && memberId.isNotEmpty()) {
                    newlyCompletedFamilyMemberId = memberId
                }
            }
        }
    }

    fun setEventNameText(text : String) {
        findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).setText(text)
    }

    fun setMultipleButtonText(text: String) {
        findViewById<Button>(R.id.multipleButtonWeekly).text = text
    }

    /**
     * setText here also triggers the location TextWatcher, so the presenter hears about this
     * change as well.
     */
    fun setLocationText(text: String) {
        findViewById<ExtendedTextInputEditText>(R.id.locationEditText).setText(text)
    }

    /**
     * Returns the text untrimmed, unlike getEventNameText.
     */
    fun getLocationText(): String {
        return findViewById<ExtendedTextInputEditText>(R.id.locationEditText).text.toString()
    }

    fun setEventHeaderText(text : String) {
        findViewById<TextView>(R.id.eventHeader).text = text
    }

    fun setNotesText(text : String) {
        findViewById<ExtendedTextInputEditText>(R.id.notesEditText).setText(text)
    }

    /**
     * Untrimmed, so whitespace in the notes comes back exactly as typed.
     */
    fun getNotesText(): String {
        return findViewById<ExtendedTextInputEditText>(R.id.notesEditText).text.toString()
    }

    /**
     * INVISIBLE keeps the trash container's space, so the views around it do not move when it is
     * hidden or shown.
     */
    fun hideDeleteButton() {
        findViewById<RelativeLayout>(R.id.trashContainer).visibility = View.INVISIBLE
    }

    fun showDeleteButton() {
        findViewById<RelativeLayout>(R.id.trashContainer).visibility = View.VISIBLE
    }

    /**
     * Each showRepeat method sets all six repeat sections, so the result never depends on which
     * mode was shown before. Single hides every section, including repeat-until.
     */
    fun showRepeatSingle() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.GONE
    }

    /**
     * Daily shows only the repeat-until row; every interval and day-button section is hidden.
     */
    fun showRepeatDaily() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.VISIBLE
    }

    /**
     * Weekly shows the weekly day buttons plus repeat-until; the biweekly row stays hidden.
     */
    fun showRepeatWeekly() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.VISIBLE
    }

    /**
     * Biweekly shows its own row of day buttons plus repeat-until; the weekly row is hidden.
     */
    fun showRepeatBiWeekly() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.VISIBLE
    }

    /**
     * Monthly shows the monthly interval spinner row plus repeat-until.
     */
    fun showRepeatMonthly() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.VISIBLE
    }

    /**
     * Typeface.createFromAsset throws if the bundled font cannot be loaded. The catch then leaves
     * the header in the font set by the layout.
     */
    fun setCalendarDialogTitleFont() {
        try {
            val typeface = Typeface.createFromAsset(resources.assets, "fonts/quicksand_bold.ttf")
            findViewById<TextView>(R.id.eventHeader).typeface = typeface
        } catch (e : Exception) {
            // Do nothing
        }
    }

    /**
     * Uses the same font and the same fallback as setCalendarDialogTitleFont, applied to the
     * notify-family label.
     */
    fun setCalendarNotifyFamilyFont() {
        try {
            val typeface = Typeface.createFromAsset(resources.assets, "fonts/quicksand_bold.ttf")
            findViewById<TextView>(R.id.notifyFamilyCalendarTextView).typeface = typeface
        } catch (e : Exception) {
            // Do nothing
        }
    }

    /**
     * A new adapter replaces the old one each call. Setting an adapter moves the spinner back to
     * its first item, which is then reported through its item-selected listener.
     */
    fun setMonthlySpinnerAdapterData(intervalList: List<SpinnerAdapterData>) {
        monthlySpinnerAdapter =
            IntervalSpinnerAdapter(
                this,
                intervalList
            )
        findViewById<Spinner>(R.id.repeatMonthSpinner).adapter = monthlySpinnerAdapter
    }

    /**
     * Mirrors setMonthlySpinnerAdapterData for the yearly spinner. The two lists live in separate
     * adapters.
     */
    fun setYearlySpinnerAdapterData(intervalList: List<SpinnerAdapterData>) {
        yearlySpinnerAdapter =
            IntervalSpinnerAdapter(
                this,
                intervalList
            )
        findViewById<Spinner>(R.id.repeatYearlySpinner).adapter = yearlySpinnerAdapter
    }

    /**
     * Yearly shows the yearly interval spinner row plus repeat-until.
     */
    fun showRepeatYearly() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.VISIBLE
    }

    /**
     * Multiple is the only repeating mode that hides repeat-until. Only the multiple-dates row is
     * shown.
     */
    fun showRepeatMultiple() {
        findViewById<RelativeLayout>(R.id.repeatMonthly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatYearly).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatMultiple).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.repeatWeeklyDayButtons).visibility = View.GONE
        findViewById<LinearLayout>(R.id.repeatBiweeklyDayButtons).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.repeatUntil).visibility = View.GONE
    }

    // Pass int from 1 - 7 for day of week (1 is sunday, 2 is monday, etc).  See calendar for date formats.
    fun removeClickabilityFromWeeklyButton(position: Int) {
        // The values follow java.util.Calendar's DAY_OF_WEEK, so Calendar.WEDNESDAY (4) checks and
        // locks the Wednesday box. A value outside 1 to 7 matches no branch and changes nothing.
        when (position) {
            1 -> {
                // Do sunday code
                findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked = true
                // Clearing isClickable stops taps from unchecking this day. The box stays checked
                // and locked until resetWeeklyButtons runs.
                findViewById<CheckBox>(R.id.sundayWeeklyButton).isClickable = false
            }
            2 -> {
                // Do monday code
                findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.mondayWeeklyButton).isClickable = false
            }
            3 -> {
                // Do tuesday code
                findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isClickable = false
            }
            4 -> {
                // Do wednesday code
                findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isClickable = false
            }
            5 -> {
                // Do thursday code
                findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.thursdayWeeklyButton).isClickable = false
            }
            6 -> {
                // Do friday code
                findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.fridayWeeklyButton).isClickable = false
            }
            7 -> {
                // Do saturday code
                findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.saturdayWeeklyButton).isClickable = false
            }
        }
    }

    // Pass int from 1 - 7 for day of week (1 is sunday, 2 is monday, etc).  See calendar for date formats.
    fun removeClickabilityFromBiWeeklyButton(position: Int) {
        // Uses the same day numbering as the weekly version but acts on the biweekly row. The two
        // rows are separate views, so each must be locked on its own.
        when (position) {
            1 -> {
                // Do sunday code
                findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.sundayBiweeklyButton).isClickable = false
            }
            2 -> {
                // Do monday code
                findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.mondayBiweeklyButton).isClickable = false
            }
            3 -> {
                // Do tuesday code
                findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isClickable = false
            }
            4 -> {
                // Do wednesday code
                findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isClickable = false
            }
            5 -> {
                // Do thursday code
                findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isClickable = false
            }
            6 -> {
                // Do friday code
                findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.fridayBiweeklyButton).isClickable = false
            }
            7 -> {
                // Do saturday code
                findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked = true
                findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isClickable = false
            }
        }
    }

    /**
     * Undoes removeClickabilityFromWeeklyButton for all seven days: every box becomes clickable
     * and unchecked. A day locked earlier therefore does not stay locked when a different day is
     * locked afterwards.
     */
    fun resetWeeklyButtons() {
        findViewById<CheckBox>(R.id.sundayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.mondayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.thursdayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.fridayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.saturdayWeeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked = false
    }

    /**
     * Biweekly counterpart of resetWeeklyButtons; the weekly row is not touched.
     */
    fun resetBiWeeklyButtons() {
        findViewById<CheckBox>(R.id.sundayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.mondayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.fridayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isClickable = true
        findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked = false
        findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked = false
    }

    /**
     * Trimmed, so a name made only of spaces comes back empty.
     */
    fun getEventNameText(): String {
        return findViewById<ExtendedTextInputEditText>(R.id.eventNameEditText).text.toString().trim()
    }

    /**
     * Maps the checked radio button to a colour index from 0 to 15, in the order listed. For
     * example, orange checked gives 4. When nothing is checked, checkedRadioButtonId is -1, which
     * matches no branch and falls through to 0, the same value as blue. A new colour needs a new
     * branch with the next index.
     */
    fun getCurrentSelectedColor(): Int {
        return when (findViewById<RadioGroup>(R.id.colorButtonsRadioGroup).checkedRadioButtonId) {
            findViewById<RadioButton>(R.id.blue).id -> 0
            findViewById<RadioButton>(R.id.green).id -> 1
            findViewById<RadioButton>(R.id.salmon).id -> 2
            findViewById<RadioButton>(R.id.lightBlue).id -> 3
            findViewById<RadioButton>(R.id.orange).id -> 4
            findViewById<RadioButton>(R.id.brown).id -> 5
            findViewById<RadioButton>(R.id.magenta).id -> 6
            findViewById<RadioButton>(R.id.burgundy).id -> 7
            findViewById<RadioButton>(R.id.pine).id -> 8
            findViewById<RadioButton>(R.id.black).id -> 9
            findViewById<RadioButton>(R.id.pink).id -> 10
            findViewById<RadioButton>(R.id.gray).id -> 11
            findViewById<RadioButton>(R.id.purple).id -> 12
            findViewById<RadioButton>(R.id.coffee).id -> 13
            findViewById<RadioButton>(R.id.indigo).id -> 14
            findViewById<RadioButton>(R.id.aquamarine).id -> 15
            else -> 0
        }
    }

    /**
     * BaseDialogActivity hook. It calls notifyPresenterOfCancelTap, which is a different presenter
     * method from the one the cancel image button calls.
     */
    override fun cancelTapped() {
        presenter.notifyPresenterOfCancelTap()
    }

    fun hideTimes() {
        findViewById<TextInputLayout>(R.id.startTimeTextLayout).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.endTimeTextLayout).visibility = View.GONE
    }

    fun showTimes() {
        findViewById<TextInputLayout>(R.id.startTimeTextLayout).visibility = View.VISIBLE
        findViewById<TextInputLayout>(R.id.endTimeTextLayout).visibility = View.VISIBLE
    }

    /**
     * month is zero-based, as in DatePickerDialog and Calendar, so March is passed as 2.
     * editTextType travels into the listener, so the result returns to the field that opened the
     * picker.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, editTextType: AppConstants.EditTextType) {
        DatePickerDialog(this, getOnDataSetListener(editTextType), year, month, day).show()
    }

    /**
     * Each call builds a fresh listener that captures editTextType. The date comes back with the
     * same zero-based month it was opened with.
     */
    private fun getOnDataSetListener(editTextType: AppConstants.EditTextType): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
            presenter.notifyPresenterOfDatePickerResult(year, month, dayOfMonth, editTextType)
        }
    }

    fun openTimePickerDialog(hour: Int, minute: Int, editTextType: AppConstants.EditTextType) {
        // false selects the 12-hour AM/PM display, but the callback still delivers hourOfDay from
        // 0 to 23. For example, 2:30 PM arrives as 14 and 30.
        TimePickerDialog(this, getOnTimeSetListener(editTextType), hour, minute, false).show()
    }

    private fun getOnTimeSetListener(editTextType: AppConstants.EditTextType): TimePickerDialog.OnTimeSetListener {
        // Captures editTextType the same way as the date listener, so start and end time results
        // stay apart.
        return TimePickerDialog.OnTimeSetListener { _, hourOfDay, minute ->
            presenter.notifyPresenterOfTimePickerResult(hourOfDay, minute, editTextType)
        }
    }

    /**
     * The tag must match the one looked up in onCreate. Otherwise a picker restored after
     * recreation cannot be found there and given reminderNumberPickerListener again.
     */
    fun displayReminderDialog(interval: Int, intervalType: Int) {
        val fragmentManager: FragmentManager = supportFragmentManager
        val newFragment = RepeatNumberPicker.newInstance(interval, intervalType, reminderNumberPickerListener)
        newFragment.show(fragmentManager, "fragment_number_picker")
    }

    // Callback for when the reminder number picker has been updated
    val reminderNumberPickerListener = object : RepeatNumberPicker.OnRepeatNumberPickerListener {
        // Kept as a property so the same object can be given to a new picker in
        // displayReminderDialog and to a restored one in onCreate. It only passes interval and
        // intervalType on.
        override fun onRepeatNumberPicked(interval: Int, intervalType: Int) {
            presenter.notifyPresenterOfReminderSpinnerResult(interval, intervalType)
        }
    }

    /**
     * calendar is passed to date and dayList to setSelectedDays. The user's picked dates return
     * through getOnMultipleDateSetListener.
     */
    fun openMultipleDatePickerDialog(calendar: Calendar, dayList: List<Calendar>) {
        // Picker type 2 allows selecting many days
        DatePickerBuilder(this, getOnMultipleDateSetListener()).pickerType(2).date(calendar).headerColor(R.color.colorPrimaryCalendar).setSelectedDays(dayList).selectionColor(R.color.colorPrimaryCalendar).selectionLabelColor(R.color.colorWhite).todayLabelColor(R.color.colorPrimaryCalendar).build().show()
    }

    /**
     * Receives the whole selection as one list, not one day per call.
     */
    private fun getOnMultipleDateSetListener(): OnSelectDateListener {
        return OnSelectDateListener { dateList -> presenter.notifyPresenterOfMultipleDatePickerResult(dateList) }
    }

    fun showMapIcon() {
        findViewById<TextView>(R.id.openMaps).visibility = View.VISIBLE
    }

    fun hideMapIcon() {
        findViewById<TextView>(R.id.openMaps).visibility = View.GONE
    }

    fun showNotifySwitch() {
        findViewById<RelativeLayout>(R.id.notifyFamilyCalendarContainer).visibility = View.VISIBLE
    }

    fun hideNotifySwitch() {
        findViewById<RelativeLayout>(R.id.notifyFamilyCalendarContainer).visibility = View.GONE
    }

    /**
     * Builds a geo URI search query with no fixed centre. Uri.encode escapes the query, so "cafe
     * near park" becomes cafe%20near%20park. setPackage limits the intent to the Google Maps app.
     * startActivity only runs when SLViewUtils.doesImplicitActivityExist returns true, so
     * otherwise the tap does nothing rather than reaching startActivity, which throws when no app
     * can handle the intent.
     */
    fun startMapIntentForSearch(query: String) {
        val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(query)}")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        mapIntent.setPackage("com.google.android.apps.maps")
        if (SLViewUtils.doesImplicitActivityExist(applicationContext, mapIntent)) startActivity(mapIntent)
    }

    /**
     * setCancelable(false) stops back presses and outside taps from closing the dialog. OK
     * dismisses it and passes familyMember to the presenter; Cancel only dismisses.
     */
    fun displayProfileCompletionDialog(familyMember: FamilyMember) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.incomplete_profile_title))
        builder.setMessage(getString(R.string.incomplete_profile_message))
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok))
        { dialog, _ ->
            dialog.dismiss()
            // Notify presenter of click on OK
            presenter.notifyPresenterOfProfileCompletionClick(familyMember)
        }
        builder.setNegativeButton(getString(R.string.cancel))
        { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()
        dialog.show()
    }

    fun startEditMemberActivity(familyMember: FamilyMember) {
        // We are only editing an existing user
        val dialogIntent = Intent(this, FamilyDialogActivity::class.java)
        // The extras are plain string keys, so they must match what FamilyDialogActivity reads.
        // The result comes back to onActivityResult under EDIT_FAMILY_MEMBER.
        dialogIntent.putExtra("family_member", familyMember)
        dialogIntent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        dialogIntent.putExtra("hide_remove_button_boolean", false)
        dialogIntent.putExtra("AVOID_DIM_ANIMATION", false)
        startActivityForResult(dialogIntent, EDIT_FAMILY_MEMBER)
    }

    /**
     * Dims the given box to 20% opacity without changing its checked state or clickability.
     * removeCheckBoxTint restores full opacity.
     */
    fun addCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 0.2F
    }

    fun removeCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 1F
    }

    /**
     * The View argument is not used; only the presenter is notified.
     */
    fun onTrashPressed(v : View) {
        presenter.notifyPresenterOfTrashClick()
    }


    // From remove bottom sheet
    private val singleBottomSheetClickListener =  object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            // Only the first item acts; any other position does nothing and leaves the screen
            // open. After the delete request the activity finishes at once, without the slide-down
            // animation.
            if (position == 0) {
                // Delete the schedule
                presenter.notifyPresenterOfThisOccurrenceDeleteClick()

                // Finish this activity
                finish()
            }
        }
    }

    // Bottom sheets for removal with a single option or with two deletion options
    fun showDeleteSingleBottomSheet() {
        // Items come from presenter.singleBottomSheetArray, so index 0 there must be the entry
        // that singleBottomSheetClickListener treats as delete.
        FittedBottomSheetDialog(this).show(presenter.singleBottomSheetArray, getString(R.string.remove_bottom_sheet_header_event), singleBottomSheetClickListener)
    }

    fun showDeleteBottomSheet() {
        // Items come from presenter.bottomSheetArray. Its order must match positions 0 and 1 as
        // handled in bottomSheetClickListener.
        FittedBottomSheetDialog(this).show(presenter.bottomSheetArray, getString(R.string.remove_bottom_sheet_header), bottomSheetClickListener)
    }

    // From remove bottom sheet
    val bottomSheetClickListener =  object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        // Unlike the single-option listener, this one does not finish the activity. Positions
        // other than 0 and 1 are ignored.
        override fun onClick(postion: Int) {
            when (postion) {
                0 -> {
                    // Delete this occurrence
                    presenter.notifyPresenterOfThisOccurrenceDeleteClick()
                }
                1 -> {
                    // Delete future occurrences
                    presenter.notifyPresenterOfFutureOccurrencesDeleteClick()
                }
            }
        }
    }

    /**
     * Offers three choices: positive applies the change to this occurrence, negative to all future
     * ones, and neutral cancels. Both apply buttons notify the presenter before finish(), so the
     * presenter runs while the activity is still alive. Cancel keeps the screen open.
     */
    fun showConfirmationDialogForScheduleUiDataChange() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.confirmation))
        builder.setMessage(getString(R.string.confirmation_dialog_body))

        builder.setPositiveButton(getString(R.string.this_occurrence))
        { dialog, _ ->
            // Apply the changes to this occurrence only
            presenter.notifyPresenterOfThisOccurrenceConfirmedClick()

            // Close the activity
            dialog.cancel()
            finish()
        }

        builder.setNeutralButton(getString(R.string.cancel))
        { dialog, _ ->
            // Do nothing on a cancel, and close the dialog
            dialog.cancel()
        }

        builder.setNegativeButton(getString(R.string.all_future_occurrences))
        { dialog, _ ->
            // Apply the changes to all future occurrences
            presenter.notifyPresenterOfFutureOccurrencesConfirmedClick()

            // Close the activity
            dialog.cancel()
            finish()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    // Upon pressing check button notify the presenter
    fun onConfirmClicked(v: View) {
        // The check button's path to the presenter. positiveButtonTapped has no body, so
        // confirmation only runs through here.
        presenter.notifyPresenterOfPositiveButtonTap()}

    fun showAssignMemberErrorDialog() {
        // A null listener on OK only dismisses the dialog; nothing is sent to the presenter.
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.schedule_member_title_dialog_error))
        builder.setMessage(getString(R.string.schedule_member_body_dialog_error))
        builder.setPositiveButton(getString(R.string.ok), null)

        // Create the AlertDialog object and show it
        builder.create().show()
    }

    fun showNameErrorDialog() {
        // Same pattern as showAssignMemberErrorDialog, using the name error strings.
        val builder =
            AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.schedule_name_title_dialog_error))
        builder.setMessage(getString(R.string.schedule_name_body_dialog_error))
        builder.setPositiveButton(getString(R.string.ok), null)

        // Create the AlertDialog object and show it
        builder.create().show()
    }

    /**
     * Slides the layout down, then finishes. A view animation draws the view back in its original
     * place when it ends. The layout is therefore made INVISIBLE in onAnimationEnd, before
     * finishing, so it does not flash back during the fade-out.
     */
    fun finishActivityWithAnimation() {
        // Animate layout to be off of screen
        val slideDownAnimation = AnimationUtils.loadAnimation(this@CalendarDetailActivity, R.anim.animator_slide_down)

        // Finish the activity upon completion of the animation
        slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                findViewById<RelativeLayout>(R.id.layout).visibility = View.INVISIBLE
                finishActivityWithoutAnimation()
            }

            override fun onAnimationStart(p0: Animation?) {
                // Do nothing
            }

            override fun onAnimationRepeat(p0: Animation?) {
                // Do nothing
            }

        })

        // Start the animation
        findViewById<RelativeLayout>(R.id.layout).startAnimation(slideDownAnimation)
    }

    fun finishActivityWithoutAnimation() {
        // Calling overridePendingTransition right after finish sets the exit transition: no
        // animation for the screen underneath and a short fade-out for this one.
        finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    /**
     * Only hides the loading overlay. The main layout stays INVISIBLE, as enableSavingBlur left
     * it.
     */
    fun disableSavingBlur() {
        findViewById<RelativeLayout>(R.id.dimLoading).visibility = View.GONE
    }

    /**
     * Uses the same slide-down as finishActivityWithAnimation, but when it ends the loading
     * overlay with loadingText is shown instead of the activity finishing.
     */
    fun enableSavingBlur(loadingText: String) {
        // Animate layout to be off of screen
        val slideDownAnimation = AnimationUtils.loadAnimation(this@CalendarDetailActivity, R.anim.animator_slide_down)

        // Show the loading overlay upon completion of the animation
        slideDownAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(p0: Animation?) {
                findViewById<RelativeLayout>(R.id.layout).visibility = View.INVISIBLE
                // The text is set before the overlay becomes visible, so no earlier text is ever
                // shown.
                findViewById<TextView>(R.id.dimLoadingTextView).text = loadingText
                findViewById<RelativeLayout>(R.id.dimLoading).visibility = View.VISIBLE
            }

            override fun onAnimationStart(p0: Animation?) {
                // Do nothing
            }

            override fun onAnimationRepeat(p0: Animation?) {
                // Do nothing
            }

        })

        // Start the animation
        findViewById<RelativeLayout>(R.id.layout).startAnimation(slideDownAnimation)
    }

    fun startCreateNewCalendarDialog() {
        // Started without a request code, so onActivityResult receives nothing from it.
        val intent = Intent(this, NewCalendarDialogActivity::class.java)
        startActivity(intent)
    }

    /**
     * Uses the bold spinner item layout. The list order defines the positions reported to
     * notifyPresenterOfAndroidCalendarSpinnerItemSelected.
     */
    fun setAndroidCalendarSpinnerAdapterData(intervalList: List<AndroidCalendarModel>) {
        androidCalendarSpinnerAdapter =
            AndroidCalendarSpinnerAdapter(
                this,
                intervalList, R.layout.spinner_item_bigger_text_bold_font
            )
        findViewById<Spinner>(R.id.androidCalendarSpinner).adapter = androidCalendarSpinnerAdapter
    }

    /**
     * If the position differs from the current one, the spinner reports it through its
     * item-selected listener.
     */
    fun setAndroidCalendarSpinnerPosition(position: Int) {
        findViewById<Spinner>(R.id.androidCalendarSpinner).setSelection(position)
    }

    fun setAndroidCalendarText(string: String, calId: Long) {
        // calId is stored in the view's tag, boxed as a Long, so getAndroidCalendarTextCalId can
        // read it back without a separate field.
        findViewById<TextInputEditText>(R.id.androidCalendarEditText).setText(string)
        findViewById<TextInputEditText>(R.id.androidCalendarEditText).tag = calId
    }

    /**
     * Returns -1 when no id has been stored, for example before setAndroidCalendarText has run, or
     * when the tag holds something other than a Long.
     */
    fun getAndroidCalendarTextCalId(): Long {
        val id = findViewById<TextInputEditText>(R.id.androidCalendarEditText).tag
        if (id is Long) {
            return id
        }

        return -1
    }

    /**
     * Tints all compound drawables of the field. The drawable itself is set by
     * setAndroidCalendarIndicatorVisibility.
     */
    fun setAndroidCalendarIndicatorColor(colorCode: Int) {
        findViewById<TextInputEditText>(R.id.androidCalendarEditText).compoundDrawableTintList = ColorStateList.valueOf(colorCode)
    }

    /**
     * Places the drawable on the left edge only; passing null removes the indicator.
     */
    fun setAndroidCalendarIndicatorVisibility(drawable: Drawable?) {
        findViewById<TextInputEditText>(R.id.androidCalendarEditText).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
    }

    /**
     * Hide the keyboard for the passed view.
     */
    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The view only supplies the window token of the window whose keyboard is closed. A flags
        // value of 0 asks for no special hiding behaviour.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun setFamilyMemberAdapter(familyMemberList : List<FamilyMember>) {
        // toMutableList makes a copy, so later changes to the caller's list do not reach the
        // adapter. notifyDataSetChanged then redraws every item.
        horizontalDetailRecyclerAdapter.familyMemberList = familyMemberList.toMutableList()
        horizontalDetailRecyclerAdapter.notifyDataSetChanged()
    }

    fun adjustNotesBottomPadding(paddingSizeInPixels : Int) {
        val layoutParams : ViewGroup.LayoutParams = findViewById<TextInputLayout>(R.id.notesEditTextLayout).layoutParams
        val params = layoutParams as RelativeLayout.LayoutParams
        // Keeps the left, top and right padding and replaces only the bottom padding, given in
        // pixels.
        findViewById<TextInputLayout>(R.id.notesEditTextLayout).setPadding(findViewById<TextInputLayout>(R.id.notesEditTextLayout).paddingLeft, findViewById<TextInputLayout>(R.id.notesEditTextLayout).paddingTop, findViewById<TextInputLayout>(R.id.notesEditTextLayout).paddingRight, paddingSizeInPixels)
    }

    /*
     Run the dialog entry animation when told to by the presenter, either with or
     without fading in the dimmed background.
     */
    fun notifyViewToDisplayDialog(avoidAnimation : Boolean) {
        // When avoidAnimation is true, the dim background is set to full opacity immediately and
        // only the layout bounces in. When it is false, the dim image fades in along with the
        // bounce.
        if (avoidAnimation) {

            // If skipping the fade background don't bother fading in the image view (we show it immediately)
            findViewById<ImageView>(R.id.backgroundDimImageView).alpha = 1f
            SLViewUtils.startDialogWithBounceAnimation(findViewById(R.id.layout), this)
        } else {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(findViewById(R.id.layout), findViewById(R.id.backgroundDimImageView), this)
        }
    }


    /**
     * Required override of BaseDialogActivity with no body. The check button reaches the presenter
     * through onConfirmClicked instead.
     */
    override fun positiveButtonTapped() {
    }


}
