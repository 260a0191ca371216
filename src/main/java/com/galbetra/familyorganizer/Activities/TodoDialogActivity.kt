package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TimePicker

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.textfield.TextInputEditText
import com.galbetra.familyorganizer.Adapters.HorizontalDetailRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.IntervalSpinnerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.BaseActivities.BaseDialogActivity
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.Todo
import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.Presenter.ToDoDialogPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.RepeatNumberPicker
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_todo_detail.*

import java.util.Calendar
import java.util.Date

/**
 * Also implements TimePickerDialog.OnTimeSetListener, but the pickers opened by
 * openTimePickerDialog use their own listener that routes to the presenter, so onTimeSet only runs
 * if something passes this activity as the listener.
 */
class TodoDialogActivity : BaseDialogActivity(), TimePickerDialog.OnTimeSetListener {

    var fromAddButtonActivity = false
    var isNew = false
    var repeatInitialized = false

     /**
      * Assigned in onCreate before initViews and initListeners, which both read it; touching it
      * earlier throws UninitializedPropertyAccessException.
      */
     lateinit var toDoPresenter:ToDoDialogPresenter
     /**
      * Both interval adapters stay null until the presenter calls the matching
      * set...SpinnerAdapter method, and each call replaces the previous one.
      */
     var monthlySpinnerAdapter: IntervalSpinnerAdapter? = null
     var yearlySpinnerAdapter: IntervalSpinnerAdapter? = null
     /**
      * Created in initViews, so setFamilyMemberAdapter must not run before onCreate has reached
      * that step.
      */
     lateinit var horizontalDetailRecyclerAdapter: HorizontalDetailRecyclerAdapter
    /**
     * Empty until onActivityResult gets a non-empty id back from FamilyDialogActivity; a null or
     * empty result keeps the previous value.
     */
    var newlyCompletedFamilyMemberId = ""
    var todo = Todo()

    /**
     * One shared instance, so a picker shown by showReminderDialog and one restored by onCreate
     * both forward the chosen value and type to the same presenter.
     */
    private val reminderNumberPickerListener = RepeatNumberPicker.OnRepeatNumberPickerListener{ reminderValue, reminderType ->
        toDoPresenter.notifyPresenterOfReminderResult(reminderValue, reminderType)
    }

    val bottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        // Only position 0 acts: the presenter is told to remove, then finish runs the slide-down
        // exit; every other position is ignored.
        override fun onClick(postion: Int) {

            if (postion == 0) {
                toDoPresenter.notifyPresenterOfRemoveBottomSheetClick()
                finish()
            }

        }
    }


    /**
     * Order matters: the content view must exist before the synthetic view references are used,
     * the presenter must exist before initViews asks it for the repeat array, and the presenter is
     * notified last so it sees fully wired views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A reminder picker restored with this screen answers to it again.
        (supportFragmentManager.findFragmentByTag("fragment_number_picker") as? RepeatNumberPicker)?.onRepeatNumberPickerListener = reminderNumberPickerListener

        setContentView(R.layout.activity_todo_detail)
        toDoPresenter = ToDoDialogPresenter(this)
        initViews()
        initListeners()
        enableFullscreenMode(this)
        // Zero enter and exit animations suppress the window transition; the dialog's own entry
        // animation comes later through notifyViewToDisplayDialog.
        overridePendingTransition(0, 0)

        toDoPresenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from FamilyDialogActivity; Android delivers
        // onActivityResult before onResume, so newlyCompletedFamilyMemberId is already updated
        // when the presenter hears of it.
        toDoPresenter.notifyPresenterOfOnResume()
    }


    private fun initViews() {

        // horizontal family member adapter
        horizontalTodoRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        horizontalDetailRecyclerAdapter = HorizontalDetailRecyclerAdapter(this)
        horizontalTodoRecyclerView.adapter = horizontalDetailRecyclerAdapter

        // If the presenter returns null the spinner gets no adapter and never fires selection
        // events. The array is fetched twice, and the non-null assertion depends on the second
        // call also returning non-null.
        if (toDoPresenter.retrieveRepeatArray() != null) {
            val repeatAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, toDoPresenter.retrieveRepeatArray()!!)
            repeatSpinner.adapter = repeatAdapter
        }
    }

    /**
     * Every listener only forwards to the presenter; the edit-text handlers also pass the field
     * and its paired icon so one presenter method serves both the name and notes fields.
     */
    private fun initListeners() {

        // notify the presenter once the root layout has been drawn
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removing the listener inside its own callback keeps the presenter notification
                // to the first layout pass, when view sizes are known; left in place it would fire
                // on every relayout.
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                toDoPresenter.notifyPresenterOfRootLayoutDrawn()
            }
        })

        // date edit text
        dueDateEditText.setOnClickListener { toDoPresenter.notifyPresenterOfDueDateEditTextClick() }

        // time edit text
        timeEditText.setOnClickListener { toDoPresenter.notifyPresenterOfDueTimeEditTextClick() }

        // repeat until datepicker
        repeatUntilEditText.setOnClickListener { toDoPresenter.notifyPresenterOfRepeatUntilClick() }

        // repeat spinner item change
        repeatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Only String items are forwarded, which matches the ArrayAdapter built from the
                // repeat array in initViews.
                val repeatString = parent.getItemAtPosition(position)
                if (repeatString is String) {
                    toDoPresenter.notifyPresenterOfRepeatItemSelected(repeatString)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing
            }
        }

        todoNameEditText.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Same once-only pattern as the root layout, here for the name field.
                todoNameEditText.viewTreeObserver.removeOnGlobalLayoutListener(this)
                toDoPresenter.notifyPresenterOfNameEditTextObserverCompleted()
            }
        })

        todoNameEditText.setKeyImeChangeListener(
            object : ExtendedTextInputEditText.KeyImeChange{
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    // Fires when Back is pressed while the keyboard is open for this field,
                    // letting the presenter restore the field and its date icon.
                    if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                        toDoPresenter.notifyPresenterOfBackPressedForEditText(todoNameEditText, dialogDateImageView)
                    }
                }
            }
        )

        // Returning true consumes the Done action; any other action returns false so the default
        // editor handling still runs.
        todoNameEditText.setOnEditorActionListener({ textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                toDoPresenter.notifyPresenterOfIMEDoneClickForEditText(todoNameEditText, dialogDateImageView)
                true
            } else
                false
        })

        notesEditText.setKeyImeChangeListener(
            object : ExtendedTextInputEditText.KeyImeChange{
                override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                    if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                        toDoPresenter.notifyPresenterOfBackPressedForEditText(notesEditText, notesImageView)
                    }
                }
            }
        )

        notesEditText.setOnEditorActionListener({ textView, actionId, keyEvent ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                toDoPresenter.notifyPresenterOfIMEDoneClickForEditText(notesEditText, notesImageView)
                true
            } else
                false
        })
    }

    // region View Setters
    fun getTodoNameText() = todoNameEditText.text.toString().trim()
    /**
     * Unlike the name, these return the raw displayed text; the Date values behind the date, time
     * and repeat-until fields are kept in their tags.
     */
    fun getDueDateText() = dueDateEditText.text.toString()
    fun getDueTimeText() = timeEditText.text.toString()
    fun getRepeatUntilText() = repeatUntilEditText.text.toString()
    fun getReminderText() = reminderEditText.text.toString()
    fun getNotesText() = notesEditText.text.toString()

    fun setToDoDialogTitleText(text: String) {
        todoDialogTitleTextView.text = text
    }

    /**
     * Loads the font from assets on every call; any failure is swallowed and the default typeface
     * stays.
     */
    fun setTodoDialogTitleFont() {
        try {
            val customFontTypeface: Typeface = Typeface.createFromAsset(resources.assets, "fonts/quicksand_bold.ttf")
            todoDialogTitleTextView.typeface = customFontTypeface
        }catch (e: Exception){}
    }

    fun setTodoNotifyFamilyFont() {
        try {
            val customFontTypeface: Typeface = Typeface.createFromAsset(resources.assets, "fonts/quicksand_bold.ttf")
            notifyFamilyTodoTextView.typeface = customFontTypeface
        }catch (e: Exception){}
    }

    fun setTodoNameText(text: String) {
        todoNameEditText.setText(text)
    }

    /**
     * The text is only for display; the Date stored in the tag is the value the code keeps
     * alongside it.
     */
    fun setDueDateTextAndDate(text: String, date: Date) {
        dueDateEditText.setText(text)
        dueDateEditText.tag = date
    }

    fun setDueTimeTextAndDate(text: String, date: Date) {
        timeEditText.setText(text)
        timeEditText.tag = date
    }

    /**
     * A null date clears the tag, so repeat-until can be emptied while text is shown.
     */
    fun setRepeatUntilTextAndDate(text: String, date: Date?) {
        repeatUntilEditText.setText(text)
        repeatUntilEditText.tag = date
    }

    /**
     * The two tags are keyed by string resource ids; showReminderDialog casts both to Int, so this
     * must run before it or the cast fails on a missing tag.
     */
    fun setReminderTextAndTags(text: String, reminderValue: Int, reminderType: Int) {
        reminderEditText.setText(text)
        reminderEditText.setTag(R.string.reminderType_Int, reminderType)
        reminderEditText.setTag(R.string.reminderValue_Int, reminderValue)
    }

    fun setNotesText(text: String) {
        notesEditText.setText(text)
    }

    /**
     * The choice index is mirrored into the tag so it can be read back without asking the spinner.
     */
    fun setRepeatSelectionAndTag(choice: Int) {
        repeatSpinner.setSelection(choice, false) // sets the spinner selection without animation

        //the spinner doesn't contain knowledge of the RepeatNumber, so store in tag
        repeatSpinner.tag = choice
    }

    fun setYearlySpinnerAdapter(intervalList: List<SpinnerAdapterData>) {
        yearlySpinnerAdapter = IntervalSpinnerAdapter(this, intervalList)
        repeatYearlySpinner.adapter = yearlySpinnerAdapter
    }

    fun setMonthlySpinnerAdapter(intervalList: List<SpinnerAdapterData>) {
        monthlySpinnerAdapter = IntervalSpinnerAdapter(this, intervalList)
        repeatMonthSpinner.adapter = monthlySpinnerAdapter
    }

    /**
     * The dimming is done with alpha: 0.2 fades the box, and removeCheckBoxTint sets it back to
     * full opacity.
     */
    fun addCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 0.2f;
    }

    fun removeCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 1.0f
    }

    /**
     * Every showRepeat method first reports the type's ordinal to the presenter and clears the
     * until date, then leaves visible only the section for that type. Off sets no new until date
     * and hides the until row.
     */
    fun showRepeatOff() {
        toDoPresenter.notifyPresenterOfRepeatChange(AppConstants.ScheduleRepeatType.off.ordinal)
        toDoPresenter.clearDateUntil()
        repeatMonthly.visibility = View.GONE
        repeatYearly.visibility = View.GONE
        repeatMultiple.visibility = View.GONE
        repeatWeeklyDayButtons.visibility = View.GONE
        repeatBiweeklyDayButtons.visibility = View.GONE
        repeatUntil.visibility = View.GONE
    }

    /**
     * clearDateUntil runs before setDateUntilForDaily so the daily default replaces whatever the
     * previous type left.
     */
    fun showRepeatDaily() {
        toDoPresenter.notifyPresenterOfRepeatChange(AppConstants.ScheduleRepeatType.daily.ordinal)
        toDoPresenter.clearDateUntil()
        toDoPresenter.setDateUntilForDaily()
        repeatMonthly.visibility = View.GONE
        repeatYearly.visibility = View.GONE
        repeatMultiple.visibility = View.GONE
        repeatWeeklyDayButtons.visibility = View.GONE
        repeatBiweeklyDayButtons.visibility = View.GONE
        repeatUntil.visibility = View.VISIBLE
    }

    /**
     * resetWeeklyButtons runs before disableCurrentWeeklyDayButton, since the reset unchecks and
     * unlocks every day and would otherwise undo the day the presenter marks.
     */
    fun showRepeatWeekly() {
        toDoPresenter.notifyPresenterOfRepeatChange(AppConstants.ScheduleRepeatType.weekly.ordinal)
        resetWeeklyButtons()
        toDoPresenter.disableCurrentWeeklyDayButton()
        toDoPresenter.clearDateUntil()
        toDoPresenter.setDateUntilForWeekly()
        repeatMonthly.visibility = View.GONE
        repeatYearly.visibility = View.GONE
        repeatMultiple.visibility = View.GONE
        repeatWeeklyDayButtons.visibility = View.VISIBLE
        repeatBiweeklyDayButtons.visibility = View.GONE
        repeatUntil.visibility = View.VISIBLE
    }

    /**
     * Same reset-then-disable order as weekly, applied to the separate biweekly button row.
     */
    fun showRepeatBiWeekly() {
        toDoPresenter.notifyPresenterOfRepeatChange(AppConstants.ScheduleRepeatType.biweekly.ordinal)
        resetBiweeklyButtons()
        toDoPresenter.disableCurrentBiweeklyDayButton()
        toDoPresenter.clearDateUntil()
        toDoPresenter.setDateUntilForBiWeekly()
        repeatMonthly.visibility = View.GONE
        repeatYearly.visibility = View.GONE
        repeatMultiple.visibility = View.GONE
        repeatWeeklyDayButtons.visibility = View.GONE
        repeatBiweeklyDayButtons.visibility = View.VISIBLE
        repeatUntil.visibility = View.VISIBLE
    }

    fun showRepeatMonthly() {
        toDoPresenter.notifyPresenterOfRepeatChange(AppConstants.ScheduleRepeatType.monthly.ordinal)
        toDoPresenter.clearDateUntil()
        toDoPresenter.setDateUntilForMonth()
        repeatMonthly.visibility = View.VISIBLE
        repeatYearly.visibility = View.GONE
        repeatMultiple.visibility = View.GONE
        repeatWeeklyDayButtons.visibility = View.GONE
        repeatBiweeklyDayButtons.visibility = View.GONE
        repeatUntil.visibility = View.VISIBLE
    }

    fun showRepeatYearly() {
        toDoPresenter.notifyPresenterOfRepeatChange(AppConstants.ScheduleRepeatType.yearly.ordinal)
        toDoPresenter.clearDateUntil()
        toDoPresenter.setDateUntilForYear()

        repeatMonthly.visibility = View.GONE
        repeatYearly.visibility = View.VISIBLE
        repeatMultiple.visibility = View.GONE
        repeatWeeklyDayButtons.visibility = View.GONE
        repeatBiweeklyDayButtons.visibility = View.GONE
        repeatUntil.visibility = View.VISIBLE
    }

    /**
     * Skipped when the presenter reports the original date, so existing day checks stay; otherwise
     * all seven days become unchecked and clickable.
     */
    fun resetWeeklyButtons() {

        if (!toDoPresenter.isOriginalDate()) {

            sundayWeeklyButton.isClickable = true
            sundayWeeklyButton.isChecked = false

            mondayWeeklyButton.isClickable = true
            mondayWeeklyButton.isChecked = false

            tuesdayWeeklyButton.isClickable = true
            tuesdayWeeklyButton.isChecked = false

            wednesdayWeeklyButton.isClickable = true
            wednesdayWeeklyButton.isChecked = false

            thursdayWeeklyButton.isClickable = true
            thursdayWeeklyButton.isChecked = false

            fridayWeeklyButton.isClickable = true
            fridayWeeklyButton.isChecked = false

            saturdayWeeklyButton.isClickable = true
            saturdayWeeklyButton.isChecked = false

        }
    }

    fun resetBiweeklyButtons() {
        if (!toDoPresenter.isOriginalDate()) {

            sundayBiweeklyButton.isClickable = true
            sundayBiweeklyButton.isChecked = false

            mondayBiweeklyButton.isClickable = true
            mondayBiweeklyButton.isChecked = false

            tuesdayBiweeklyButton.isClickable = true
            tuesdayBiweeklyButton.isChecked = false

            wednesdayBiweeklyButton.isClickable = true
            wednesdayBiweeklyButton.isChecked = false

            thursdayBiweeklyButton.isClickable = true
            thursdayBiweeklyButton.isChecked = false

            fridayBiweeklyButton.isClickable = true
            fridayBiweeklyButton.isChecked = false

            saturdayBiweeklyButton.isClickable = true
            saturdayBiweeklyButton.isChecked = false
        }
    }

    /**
     * Position uses Calendar day constants from SUNDAY (1) to SATURDAY (7); for example
     * Calendar.MONDAY (2) checks the Monday button and locks it, while any other value changes
     * nothing.
     */
    fun removeClickabilityFromWeeklyButton(position: Int) {

        when (position) {

            Calendar.SUNDAY -> {
                sundayWeeklyButton.isChecked = true
                sundayWeeklyButton.isClickable = false
            }

            Calendar.MONDAY -> {
                mondayWeeklyButton.isChecked = true
                mondayWeeklyButton.isClickable = false
            }

            Calendar.TUESDAY -> {
                tuesdayWeeklyButton.isChecked = true
                tuesdayWeeklyButton.isClickable = false
            }

            Calendar.WEDNESDAY -> {
                wednesdayWeeklyButton.isChecked = true
                wednesdayWeeklyButton.isClickable = false
            }

            Calendar.THURSDAY -> {
                thursdayWeeklyButton.isChecked = true
                thursdayWeeklyButton.isClickable = false
            }

            Calendar.FRIDAY -> {
                fridayWeeklyButton.isChecked = true
                fridayWeeklyButton.isClickable = false
            }

            Calendar.SATURDAY -> {
                saturdayWeeklyButton.isChecked = true
                saturdayWeeklyButton.isClickable = false
            }
        }
    }

    /**
     * Same mapping as the weekly version, but on the biweekly buttons.
     */
    fun removeClickabilityFromBiweeklyButton(position: Int) {

        when (position) {

            Calendar.SUNDAY -> {
                sundayBiweeklyButton.isChecked = true
                sundayBiweeklyButton.isClickable = false
            }

            Calendar.MONDAY -> {
                mondayBiweeklyButton.isChecked = true
                mondayBiweeklyButton.isClickable = false
            }

            Calendar.TUESDAY -> {
                tuesdayBiweeklyButton.isChecked = true
                tuesdayBiweeklyButton.isClickable = false
            }

            Calendar.WEDNESDAY -> {
                wednesdayBiweeklyButton.isChecked = true
                wednesdayBiweeklyButton.isClickable = false
            }

            Calendar.THURSDAY -> {
                thursdayBiweeklyButton.isChecked = true
                thursdayBiweeklyButton.isClickable = false
            }

            Calendar.FRIDAY -> {
                fridayBiweeklyButton.isChecked = true
                fridayBiweeklyButton.isClickable = false
            }

            Calendar.SATURDAY -> {
                saturdayBiweeklyButton.isChecked = true
                saturdayBiweeklyButton.isClickable = false
            }
        }
    }



    /**
     * Month is zero-based, as DatePickerDialog expects; the editTextType is captured in the
     * listener so the presenter knows which field the picked date belongs to.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, editTextType: AppConstants.TodoEditTextType) {
        DatePickerDialog(this, getOnDateSetListener(editTextType), year, month, day).show()
    }

    private fun getOnDateSetListener(editTextType: AppConstants.TodoEditTextType): DatePickerDialog.OnDateSetListener {
        return DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            toDoPresenter.notifyPresenterOfDatePickerResult(year, month, dayOfMonth, editTextType)
        }
    }

    /**
     * The last argument false selects 12-hour display.
     */
    fun openTimePickerDialog(hour: Int, minutes: Int, editTextType: AppConstants.TodoEditTextType){

        // open the time dialog

        TimePickerDialog(
            this,
            getOnTimeSetListener(editTextType),
            hour,
            minutes,
            false
        ).show()
    }

    private fun getOnTimeSetListener(editTextType: AppConstants.TodoEditTextType): TimePickerDialog.OnTimeSetListener {
        // Captures editTextType the same way as the date listener, so the presenter can tell due
        // time from any other time field.
        return TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            toDoPresenter.notifyPresenterOfTimePickerResult(hourOfDay, minute, editTextType)
        }
    }

    /**
     * Writes only the text and leaves the field's Date tag unchanged.
     */
    override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
        // populate edit text
        timeEditText.setText(DateUtility.timeString(hour, minute))
    }

    // endregion

    // at this point we have come back from the family member dialog.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only a successful result for the EDIT_FAMILY_MEMBER request is handled; cancelled
        // results and other request codes are ignored.
        if (requestCode == EDIT_FAMILY_MEMBER && resultCode == Activity.RESULT_OK) {

            val s = data?.getStringExtra(FamilyDialogActivity.RETURN_SELECTED_MEMBER_ID)

            if (!(s.isNullOrEmpty())) {
                newlyCompletedFamilyMemberId = s
            }
        }
    }

    fun onReminderClicked(v: View) {
        // The presenter decides whether to respond, typically by calling showReminderDialog.
        toDoPresenter.notifyPresenterOfReminderClicked()
    }

    /**
     * The fragment tag must match the one looked up in onCreate, or a picker restored after
     * recreation loses its listener.
     */
    fun showReminderDialog() {
        val reminderValue = reminderEditText.getTag(R.string.reminderValue_Int) as Int
        val reminderType = reminderEditText.getTag(R.string.reminderType_Int) as Int
        val fm = supportFragmentManager
        val newFragment = RepeatNumberPicker.newInstance(reminderValue, reminderType, reminderNumberPickerListener)
        newFragment.show(fm, "fragment_number_picker")
    }

    @Throws(Exception::class)
    fun onConfirmClicked(v: View) {
        // Validation and saving happen in the presenter, which may call showNameErrorDialog
        // instead.
        toDoPresenter.notifyPresenterOfPositiveButtonTap()
    }


    fun onTrashPressed(v: View) {
        toDoPresenter.notifyPresenterOfTrashClick()
    }

    /**
     * The bottom sheet's first entry is the removal choice handled by bottomSheetClickListener at
     * position 0.
     */
    fun showDeleteBottomSheet() {
        val bottomSheetDialog = FittedBottomSheetDialog(this)
        bottomSheetDialog.show(toDoPresenter.bottomSheetArray,getString(R.string.remove_bottom_sheet_header_todo), bottomSheetClickListener)
    }

    fun hideDeleteButton()  {
        // INVISIBLE keeps the trash area's space in the layout, whereas hideNotifySwitch uses GONE
        // and collapses its row.
        trashContainer.visibility = View.INVISIBLE
    }

    fun showDeleteButton() {
        trashContainer.visibility = View.VISIBLE
    }

    fun showNotifySwitch() {
        notifyFamilyTodoContainer.visibility = View.VISIBLE
    }

    fun hideNotifySwitch() {
        notifyFamilyTodoContainer.visibility = View.GONE
    }

    fun showNameErrorDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.todo_name_title_dialog_error))
        builder.setMessage(getString(R.string.todo_name_body_dialog_error))
        // A null listener means OK simply dismisses the dialog.
        builder.setPositiveButton(getString(R.string.ok), null)
        builder.create().show()
    }

    /**
     * The real finish is delayed until the slide-down ends. The layout is hidden first so it does
     * not flash back to its resting position before the window goes away.
     */
    override fun finish() {
        val downAnimation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        downAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                layout.visibility = View.INVISIBLE
                actualFinish()
            }
        })
        layout.startAnimation(downAnimation)
    }

    fun actualFinish() {
        // The fade-out transition is set right after super.finish so it applies to this exit.
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    /**
     * Base-class dialog button hooks are left empty here; confirm and trash go through their own
     * click methods.
     */
    override fun cancelTapped() {
        // do nothing
    }

    override fun positiveButtonTapped() {
        // do nothing
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Non-cancelable, so the user must pick a button: OK dismisses and asks the presenter to open
     * the profile, Cancel only dismisses.
     */
    fun displayProfileCompletionDialog(familyMember: FamilyMember) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.incomplete_profile_title))
        builder.setMessage(getString(R.string.incomplete_profile_message))
        builder.setCancelable(false)
        builder.setPositiveButton(getString(R.string.ok)) { dialogInterface, which ->
            dialogInterface.dismiss()
            toDoPresenter.notifyPresenterOfProfileCompletionClick(familyMember)
        }

        builder.setNegativeButton(getString(R.string.cancel)) { dialogInterface, which -> dialogInterface.dismiss() }

        val dialog = builder.create()
        dialog.show()
    }

    fun startEditMemberActivity(familyMember: FamilyMember) {
        // ok - take us to the family member dialog.
        val i = Intent(this, FamilyDialogActivity::class.java)
        // The cast chooses the Parcelable overload of putExtra; it throws if FamilyMember is not
        // Parcelable.
        i.putExtra("family_member", familyMember as Parcelable)
        i.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        i.putExtra("hide_remove_button_boolean", false)
        // The outcome returns through onActivityResult under this request code.
        startActivityForResult(i, EDIT_FAMILY_MEMBER)
    }

    fun setFamilyMemberAdapter(familyMemberList: MutableList<FamilyMember>) {
        // The whole list is replaced and every row redrawn.
        horizontalDetailRecyclerAdapter.familyMemberList = familyMemberList
        horizontalDetailRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * With avoidAnimation the dim background appears at full opacity at once and only the bounce
     * plays; otherwise the background fades in together with the bounce.
     */
    fun notifyViewToDisplayDialog(avoidAnimation: Boolean) {
        if (avoidAnimation) {
            bgDimImageView.alpha = 1.0f
            SLViewUtils.startDialogWithBounceAnimation(layout,this)
        } else {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(layout, bgDimImageView, this)
        }
    }

    companion object {

        /**
         * Request code sent by startEditMemberActivity and checked in onActivityResult.
         */
        const val EDIT_FAMILY_MEMBER = 0
    }


}
