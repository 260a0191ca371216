/*
 * Runs a dialog-styled screen for one wallet transaction: amount, category, date and time, repeat
 * rule, tags, notes, receipt photo and family members. Listeners forward user events to a
 * WalletDetailPresenter, which drives the screen through the setters, show methods and dialogs
 * here. Much of the state the presenter reads back sits in view tags rather than fields, so most
 * setters write text and tag together. onCreate builds the lists and listeners before telling the
 * presenter creation is complete, and onResume notifies it again. Photos and the family member
 * editor return through onActivityResult; finish slides the dialog out before the activity really
 * closes.
 */
package com.galbetra.familyorganizer.Activities

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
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
import android.widget.EditText

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.galbetra.familyorganizer.Adapters.CategorySpinnerAdapter
import com.galbetra.familyorganizer.Adapters.HorizontalDetailRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.IntervalSpinnerAdapter
import com.galbetra.familyorganizer.Adapters.KeyboardTagRecyclerAdapter
import com.galbetra.familyorganizer.Adapters.TagRecyclerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.BaseActivities.BaseDialogActivity
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.Presenter.WalletDetailPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_wallet_detail.*

import java.text.NumberFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Date

/**
 * cancelTapped and positiveButtonTapped come from BaseDialogActivity and are overridden empty at
 * the end of this class.
 */
class WalletDetailActivity : BaseDialogActivity() {

    /**
     * Created in onCreate before the listeners, which all call it.
     */
    lateinit var presenter: WalletDetailPresenter
    var walletTransaction: WalletTransaction? = null
    var isNew = false
    var fromAddButtonActivity = false
    /**
     * Saved and restored across recreation, so a camera result still finds the file it was written
     * to.
     */
    var tempPhotoUri: Uri? = null
    /**
     * Set while the presenter restores the repeat spinner, so the selection it causes keeps the
     * stored until date.
     */
    var initializingRepeatSpinner = false
    /**
     * This stays empty until a family member dialog returns a non-empty id.
     */
    var newlyCompletedFamilyMemberId = ""
    /**
     * The category, monthly and yearly adapters stay null until the presenter calls their setters;
     * the tag adapters are built in initViews.
     */
    var categorySpinnerAdapter: CategorySpinnerAdapter? = null
    var monthlySpinnerAdapter: IntervalSpinnerAdapter? = null
    var yearlySpinnerAdapter: IntervalSpinnerAdapter? = null
    var tagRecyclerAdapter: TagRecyclerAdapter? = null
    var keyboardTagRecyclerAdapter: KeyboardTagRecyclerAdapter? = null
    /**
     * lateinit is safe because initViews sets it before the presenter is notified.
     */
    lateinit var horizontalDetailRecyclerAdapter: HorizontalDetailRecyclerAdapter

    /**
     * A space ends a tag; any other change reports the text typed so far.
     */
    val tagTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            if (s.endsWith(" ")) {
                // The live Editable is passed, not a String, so the presenter gets the text buffer
                // itself.
                presenter.notifyPresenterOfSpacePressed(s)
            } else {
                presenter.notifyPresenterOfTagTextAdded(s.toString())
            }
        }
    }

    private val imageBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        // Positions follow the option arrays: 0 take photo, 1 library, 2 view, 3 delete. The last
        // two exist only in the list from displayImageOptionsWithViewOption.
        override fun onClick(postion: Int) {
            when (postion) {
                0 -> presenter.notifyPresenterOfTakePhoto()
                1 -> presenter.notifyPresenterOfChooseFromLibrary()
                2 -> presenter.notifyPresenterOfViewPhoto()
                3 -> presenter.notifyPresenterOfDeletePhoto()
            }
        }
    }

    private val singleDeleteBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(postion: Int) {
            if (postion == 0) {
                presenter.notifyPresenterOfNoRepeatDeleteBottomSheetClick()
                // The presenter is told first, then the screen closes here; the repeat sheet
                // leaves closing to the presenter.
                finish()
            }
        }
    }

    // The presenter finishes the activity itself after either repeat deletion.
    private val repeatDeleteBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(postion: Int) {
            // Any other position closes the sheet without deleting.
            when (postion) {
                0 -> presenter.notifyPresenterOfThisOccurrenceDeleteClick()
                1 -> presenter.notifyPresenterOfFutureOccurrencesDeleteClick()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only tempPhotoUri is kept across recreation here; the key must match the one read in
        // onCreate.
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null on a fresh start, so the URI stays null.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        setContentView(R.layout.activity_wallet_detail)
        presenter = WalletDetailPresenter(this)
        initViews()
        initListeners()
        enableFullscreenMode(this)
        // The dialog runs its own entrance through notifyViewToDisplayDialog.
        overridePendingTransition(0, 0)

        // Sent last, once the adapters and listeners exist.
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        // Android delivers onActivityResult before onResume, so an id returned by the family
        // member dialog is already in newlyCompletedFamilyMemberId here.
        presenter.notifyPresenterOfOnResume()
    }

    private fun initViews() {
        // All three lists scroll horizontally, each with its own adapter.
        horizontalWalletRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        horizontalDetailRecyclerAdapter = HorizontalDetailRecyclerAdapter(this)
        horizontalWalletRecyclerView.adapter = horizontalDetailRecyclerAdapter

        tagRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        tagRecyclerAdapter = TagRecyclerAdapter(this)
        tagRecyclerView.adapter = tagRecyclerAdapter

        keyboardTagRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        keyboardTagRecyclerAdapter = KeyboardTagRecyclerAdapter(this)
        keyboardTagRecyclerView.adapter = keyboardTagRecyclerAdapter
    }

    private fun initListeners() {
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // One-shot, so the presenter hears about the drawn layout only once.
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.notifyPresenterOfRootLayoutDrawn()
            }
        })

        categoryEditText.setOnClickListener { presenter.notifyPresenterOfCategoryEditTextClick() }
        dateEditText.setOnClickListener { presenter.notifyPresenterOfDateEditTextClick() }
        timeEditText.setOnClickListener { presenter.notifyPresenterOfTimeEditTextClick() }
        repeatUntilEditText.setOnClickListener { presenter.notifyPresenterOfRepeatUntilEditTextClick() }
        // Both receipt views send the same event; showRoundedReceiptImage and
        // showDefaultReceiptImage keep only one of them visible at a time.
        walletReceiptCameraImageView.setOnClickListener { presenter.notifyPresenterOfReceiptPressed() }
        walletReceiptImageView.setOnClickListener { presenter.notifyPresenterOfReceiptPressed() }
        tagContainer.setOnClickListener { presenter.notifyPresenterOfTagContainerClick() }

        categorySpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The tag still holds the previous position here; the presenter restores it if the
                // new-category dialog is cancelled.
                val category = parent.getItemAtPosition(position)
                // Items that are not a WalletCategory are ignored.
                if (category is WalletCategory) {
                    presenter.notifyPresenterOfCategoryItemSelected(category.categoryName, position, categorySpinnerAdapterPosition)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Selections made from code, as in setRepeatSpinnerPositionAndTag, arrive here too.
        repeatSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val repeatString = parent.getItemAtPosition(position)
                // The repeat adapter holds Strings, so the label itself goes to the presenter.
                if (repeatString is String) {
                    presenter.notifyPresenterOfRepeatItemSelected(repeatString)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // The watcher fires on every change, including text set from code through
        // tagsEditTextTagAndText.
        dialogWalletTagInputEditText.addTextChangedListener(tagTextWatcher)
        dialogWalletTagInputEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                // Only the down event is reported, so one backspace press reaches the presenter
                // once.
                presenter.notifyPresenterOfBackspacePressed()
            }
            // Not consuming the key lets the EditText still delete.
            false
        }
        dialogWalletTagInputEditText.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.notifyPresenterOfIMEDoneClickForTagEditText(textView)
                true
            } else {
                false
            }
        }
        dialogWalletTagInputEditText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Unlike the other fields, only the up event counts, so one back press is reported
                // once.
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    presenter.notifyPresenterOfBackPressedForTagEditText(dialogWalletTagInputEditText)
                }
            }
        })
        // Gaining and losing focus are reported separately.
        dialogWalletTagInputEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                presenter.notifyPresenterOfTagFocusGained()
            } else {
                presenter.notifyPresenterOfTagFocusLost()
            }
        }

        initTextInputListeners(walletAmountEditText)
        initTextInputListeners(notesEditText)
    }

    /**
     * Back and IME done both move the focus to the dialog container.
     */
    private fun initTextInputListeners(editText: ExtendedTextInputEditText) {
        editText.setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Back and Done go to the presenter with the dialog container, which receives the
                // focus.
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    presenter.notifyPresenterOfBackPressedForEditText(editText, layout)
                }
            }
        })
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.notifyPresenterOfIMEDoneClickForEditText(editText, layout)
                true
            } else {
                false
            }
        }
    }

    // region View getters
    val notesText: String
        get() = notesEditText.text.toString()

    /**
     * The amount in the default-locale currency format the presenter parses. A plain number, as
     * typed on the decimal keypad, is formatted first; e.g. "12.5" gives "$12.50" in a US locale.
     */
    val walletAmount: String
        get() {
            val text = walletAmountEditText.text.toString()
            val currencyFormat = NumberFormat.getCurrencyInstance()
            return try {
                // Spaces are removed only for the check; when it parses, the text is returned as
                // typed, spaces included.
                currencyFormat.parse(text.replace(" ", ""))
                text
            } catch (e: ParseException) {
                val number = text.toDoubleOrNull()
                if (number != null) currencyFormat.format(number) else text
            }
        }

    /**
     * These three getters return null when the tag holds no Date.
     */
    val dateEditTextDate: Date?
        get() = dateEditText.tag as? Date

    val timeEditTextDate: Date?
        get() = timeEditText.tag as? Date

    val repeatUntilEditTextDate: Date?
        get() = repeatUntilEditText.tag as? Date

    /**
     * Null while the spinner has no adapter or selection.
     */
    val repeatSpinnerItem: String?
        get() = repeatSpinner.selectedItem as? String

    /**
     * The position stored by the category setters, or -1 before any is set.
     */
    val categorySpinnerAdapterPosition: Int
        get() = categorySpinner.tag as? Int ?: -1

    /**
     * The text of the tag input as last reported to the presenter.
     */
    var tagsEditTextTag: String
        get() = dialogWalletTagInputEditText.tag as? String ?: ""
        set(value) {
            // Only the tag changes; the visible text stays.
            dialogWalletTagInputEditText.tag = value
        }

    var tagsEditTextTagAndText: String
        get() = dialogWalletTagInputEditText.text.toString()
        set(value) {
            // setText runs tagTextWatcher, so the presenter also hears about this text.
            dialogWalletTagInputEditText.setText(value)
            dialogWalletTagInputEditText.tag = value
        }

    /**
     * Keyed tags take resource ids as keys, so this view holds the URI and the changed flag apart
     * from its plain tag.
     */
    val walletReceiptImageViewUri: Uri?
        get() = walletReceiptImageView.getTag(R.string.image_view_uri) as? Uri

    /**
     * A missing tag counts as unchanged.
     */
    val walletReceiptImageViewChangedBoolean: Boolean
        get() = walletReceiptImageView.getTag(R.string.image_view_uri_changed_boolean) as? Boolean ?: false
    // endregion

    // region View setters
    fun setWalletHeaderTextAndTag(text: String, isExpense: Boolean) {
        walletHeaderTextView.text = text
        // The tag keeps whether this is an expense next to the header text.
        walletHeaderTextView.tag = isExpense
    }

    fun setWalletAmountTextAndTag(text: String) {
        walletAmountEditText.setText(text)
        // The tag keeps the text as last set from code, while the visible text changes as the user
        // types.
        walletAmountEditText.tag = text
    }

    /**
     * The tag keeps the Date next to the formatted text; the presenter reads the tag.
     */
    fun setDateEditTextAndTag(text: String, date: Date?) {
        dateEditText.setText(text)
        dateEditText.tag = date
    }

    fun setTimeEditTextAndTag(text: String, date: Date?) {
        timeEditText.setText(text)
        timeEditText.tag = date
    }

    fun setRepeatUntilDateTextAndTag(text: String, date: Date?) {
        repeatUntilEditText.setText(text)
        repeatUntilEditText.tag = date
    }

    fun setNotesEditTextText(text: String?) {
        notesEditText.setText(text)
    }

    fun setDeleteText(text: String) {
        deleteTextView.text = text
    }

    fun setCategorySpinnerAdapter(walletCategories: List<WalletCategory>) {
        // Each call builds a new adapter and replaces the old one on the spinner.
        categorySpinnerAdapter = CategorySpinnerAdapter(this, walletCategories)
        categorySpinner.adapter = categorySpinnerAdapter
    }

    /**
     * A changed selection reaches the presenter through the spinner's listener, which updates the
     * text and tag.
     */
    fun setCategorySpinnerPosition(position: Int) {
        categorySpinner.setSelection(position)
    }

    fun setCategorySpinnerTag(text: String, position: Int) {
        // Only the text and tag change here; the selection stays as it is.
        categoryEditText.setText(text)
        categorySpinner.tag = position
    }

    fun setCategorySpinnerPositionAndTag(text: String, position: Int) {
        // Unlike setCategorySpinnerPosition, this also writes the text and tag itself.
        categorySpinner.setSelection(position)
        setCategorySpinnerTag(text, position)
    }

    fun setRepeatSpinnerAdapter(repeatArray: Array<String>) {
        // The row layout is not a plain TextView, so ArrayAdapter is told which TextView inside it
        // takes each label.
        repeatSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item_bigger_text_right_aligned, R.id.spinnerBiggerTextView, repeatArray)
    }

    fun setRepeatSpinnerPositionAndTag(position: Int) {
        repeatSpinner.setSelection(position, false)
        // The tag keeps the position set from code.
        repeatSpinner.tag = position
    }

    fun setMonthlySpinnerAdapterData(intervalList: List<SpinnerAdapterData>) {
        monthlySpinnerAdapter = IntervalSpinnerAdapter(this, intervalList)
        repeatMonthSpinner.adapter = monthlySpinnerAdapter
    }

    fun setYearlySpinnerAdapterData(intervalList: List<SpinnerAdapterData>) {
        yearlySpinnerAdapter = IntervalSpinnerAdapter(this, intervalList)
        repeatYearlySpinner.adapter = yearlySpinnerAdapter
    }

    fun setMonthlySpinnerPositionAndTag(position: Int) {
        // The same pattern as the repeat spinner: selection without animation, then the position
        // in the tag.
        repeatMonthSpinner.setSelection(position, false)
        repeatMonthSpinner.tag = position
    }

    fun setYearlySpinnerPositionAndTag(position: Int) {
        repeatYearlySpinner.setSelection(position, false)
        repeatYearlySpinner.tag = position
    }

    fun setDefaultFocus() {
        // Moving focus to the container takes it away from the text fields.
        layout.requestFocus()
    }

    fun setFamilyMemberAdapter(familyMemberList: MutableList<FamilyMember>) {
        horizontalDetailRecyclerAdapter.familyMemberList = familyMemberList
        // notifyDataSetChanged rebinds every row of the new list.
        horizontalDetailRecyclerAdapter.notifyDataSetChanged()
    }

    fun changeTagList(list: MutableList<TagToken>) {
        // The safe call means a null adapter drops the list and the update does nothing; both tag
        // adapters exist once initViews has run.
        tagRecyclerAdapter?.list = list
        updateTagAdapter()
    }

    fun changeKeyboardTagList(list: MutableList<TagToken>) {
        keyboardTagRecyclerAdapter?.list = list
        updateKeyboardTagAdapter()
    }

    fun updateTagAdapter() {
        tagRecyclerAdapter?.notifyDataSetChanged()
    }

    fun updateKeyboardTagAdapter() {
        keyboardTagRecyclerAdapter?.notifyDataSetChanged()
    }

    fun addCheckBoxTint(checkBox: CheckBox) {
        // Only the alpha changes, so the checkbox still responds to taps.
        checkBox.alpha = 0.2f
    }

    fun removeCheckBoxTint(checkBox: CheckBox) {
        checkBox.alpha = 1.0f
    }
    // endregion

    // region Receipt image
    fun showRoundedReceiptImage() {
        walletReceiptImageView.visibility = View.VISIBLE
        // INVISIBLE keeps the camera icon's space; GONE in showDefaultReceiptImage removes the
        // receipt view from the layout.
        walletReceiptCameraImageView.visibility = View.INVISIBLE
    }

    fun showDefaultReceiptImage() {
        walletReceiptImageView.visibility = View.GONE
        walletReceiptCameraImageView.visibility = View.VISIBLE
    }

    fun setRoundedReceiptImage(bitmap: Bitmap) {
        walletReceiptImageView.setImageBitmap(bitmap)
        showRoundedReceiptImage()
    }

    /**
     * The stored image starts as unchanged, so only later user actions set the flag.
     */
    fun setInitialWalletReceiptImageViewFromDB(bitmap: Bitmap) {
        // No URI tag is set here, so walletReceiptImageViewUri stays null for a stored receipt.
        walletReceiptImageView.setTag(R.string.image_view_uri_changed_boolean, false)
        setRoundedReceiptImage(bitmap)
    }

    /**
     * A newly picked photo marks the image as changed and keeps its URI for saving.
     */
    fun setWalletReceiptImageViewAndBitmapTagAndUriTag(bitmap: Bitmap, uri: Uri) {
        setRoundedReceiptImage(bitmap)
        walletReceiptImageView.setTag(R.string.image_view_uri_changed_boolean, true)
        // A changed flag with a URI means a new photo should be saved.
        walletReceiptImageView.setTag(R.string.image_view_uri, uri)
    }

    /**
     * Removing the photo counts as a change, so the stored receipt is deleted on save.
     */
    fun clearWalletReceiptImageViewAndBitmapTagAndUriTag() {
        // A null URI with the changed flag set tells the presenter the receipt was removed.
        walletReceiptImageView.setTag(R.string.image_view_uri, null)
        walletReceiptImageView.setTag(R.string.image_view_uri_changed_boolean, true)
        walletReceiptImageView.setImageDrawable(null)
        showDefaultReceiptImage()
    }

    fun displayImageOptions() {
        // Two options, so only positions 0 and 1 can reach imageBottomSheetClickListener.
        val options = arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_library))
        FittedBottomSheetDialog(this).show(options, null, imageBottomSheetClickListener)
    }

    fun displayImageOptionsWithViewOption() {
        // The order must match imageBottomSheetClickListener: take photo, library, view, delete.
        val options = arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.view_photo), getString(R.string.delete))
        FittedBottomSheetDialog(this).show(options, null, imageBottomSheetClickListener)
    }
    // endregion

    // region Repeat
    /**
     * Each show method sets all repeat sections, so any one fully replaces the previous mode.
     */
    fun showRepeatSingle() {
        showRepeatSections(monthly = false, yearly = false, weekly = false, biWeekly = false, until = false)
    }

    fun showRepeatDaily() {
        showRepeatSections(monthly = false, yearly = false, weekly = false, biWeekly = false, until = true)
    }

    fun showRepeatWeekly() {
        showRepeatSections(monthly = false, yearly = false, weekly = true, biWeekly = false, until = true)
    }

    fun showRepeatBiWeekly() {
        showRepeatSections(monthly = false, yearly = false, weekly = false, biWeekly = true, until = true)
    }

    fun showRepeatMonthly() {
        showRepeatSections(monthly = true, yearly = false, weekly = false, biWeekly = false, until = true)
    }

    fun showRepeatYearly() {
        showRepeatSections(monthly = false, yearly = true, weekly = false, biWeekly = false, until = true)
    }

    private fun showRepeatSections(monthly: Boolean, yearly: Boolean, weekly: Boolean, biWeekly: Boolean, until: Boolean) {
        // GONE removes the hidden sections from the layout; e.g. showRepeatWeekly leaves only the
        // weekly buttons and the until row.
        repeatMonthSpinner.visibility = if (monthly) View.VISIBLE else View.GONE
        repeatYearlySpinner.visibility = if (yearly) View.VISIBLE else View.GONE
        repeatWeeklyDayButtons.visibility = if (weekly) View.VISIBLE else View.GONE
        repeatBiweeklyDayButtons.visibility = if (biWeekly) View.VISIBLE else View.GONE
        repeatUntil.visibility = if (until) View.VISIBLE else View.GONE
    }

    /**
     * Ordered Sunday to Saturday so that a Calendar day minus Calendar.SUNDAY gives the index; the
     * list is built again on every call.
     */
    private fun weeklyButtons() = listOf(sundayWeeklyButton, mondayWeeklyButton, tuesdayWeeklyButton,
        wednesdayWeeklyButton, thursdayWeeklyButton, fridayWeeklyButton, saturdayWeeklyButton)

    private fun biWeeklyButtons() = listOf(sundayBiweeklyButton, mondayBiweeklyButton, tuesdayBiweeklyButton,
        wednesdayBiweeklyButton, thursdayBiweeklyButton, fridayBiweeklyButton, saturdayBiweeklyButton)

    /**
     * Makes all seven boxes clickable and unchecked again, before a new day is locked.
     */
    fun resetWeeklyButtons() {
        for (button in weeklyButtons()) {
            button.isClickable = true
            button.isChecked = false
        }
    }

    fun resetBiWeeklyButtons() {
        for (button in biWeeklyButtons()) {
            button.isClickable = true
            button.isChecked = false
        }
    }

    /**
     * dayOfWeek is a Calendar day constant, SUNDAY (1) to SATURDAY (7); other values change
     * nothing. That day is checked and locked so it cannot be deselected.
     */
    fun removeClickabilityFromWeeklyButton(dayOfWeek: Int) {
        if (dayOfWeek in Calendar.SUNDAY..Calendar.SATURDAY) {
            // E.g. Calendar.WEDNESDAY (4) minus Calendar.SUNDAY (1) gives index 3, the Wednesday
            // button.
            val button = weeklyButtons()[dayOfWeek - Calendar.SUNDAY]
            button.isChecked = true
            button.isClickable = false
        }
    }

    fun removeClickabilityFromBiWeeklyButton(dayOfWeek: Int) {
        if (dayOfWeek in Calendar.SUNDAY..Calendar.SATURDAY) {
            val button = biWeeklyButtons()[dayOfWeek - Calendar.SUNDAY]
            button.isChecked = true
            button.isClickable = false
        }
    }
    // endregion

    // region Dialogs
    /**
     * month is zero-based, as DatePickerDialog and Calendar.MONTH expect.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int, editTextType: AppConstants.WalletEditTextType) {
        DatePickerDialog(this, { _, pickedYear, pickedMonth, pickedDay ->
            presenter.notifyPresenterOfDatePickerResult(pickedYear, pickedMonth, pickedDay, editTextType)
        }, year, month, day).show()
    }

    /**
     * The picker shows a 12-hour clock; hourOfDay still arrives as 0 to 23.
     */
    fun openTimePickerDialog(hour: Int, minutes: Int) {
        TimePickerDialog(this, { _, hourOfDay, minute ->
            presenter.notifyPresenterOfTimePickerResult(hourOfDay, minute)
        }, hour, minutes, false).show()
    }

    fun notifyViewToOpenSpinner() {
        // performClick opens the spinner's dropdown as if the user had tapped it.
        categorySpinner.performClick()
    }

    /**
     * OK adds the typed category; cancel, back or an outside tap restores the previous selection.
     */
    fun showNewCategoryDialog(oldItemPosition: Int) {
        val categoryNameEditText = EditText(this)
        val builder = AlertDialog.Builder(this)
        builder.setView(categoryNameEditText)
        // The name is trimmed, so "  Food " is sent as "Food" and blank input as an empty string.
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            presenter.notifyPresenterOfNewCategoryAdded(categoryNameEditText.text.toString().trim())
        }
        // dialog.cancel runs the cancel listener below, so this button, back and an outside tap
        // share one handler.
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        builder.setOnCancelListener { presenter.notifyPresenterOfNoCategoryAdded(oldItemPosition) }
        builder.create().show()
    }

    fun showSingleDeleteBottomSheet() {
        FittedBottomSheetDialog(this).show(presenter.bottomSheetArray, null, singleDeleteBottomSheetClickListener)
    }

    fun showRepeatDeleteBottomSheet() {
        FittedBottomSheetDialog(this).show(presenter.repeatBottomSheetArray, null, repeatDeleteBottomSheetClickListener)
    }

    /**
     * Positive applies the change to this occurrence, negative to all future ones; both close the
     * screen. Cancel only closes the dialog.
     */
    fun showConfirmationDialogForWalletTransactionUiDataChange() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.confirmation))
        builder.setMessage(getString(R.string.confirmation_dialog_body))
        // The presenter hears the choice before the dialog closes and the slide-down starts.
        builder.setPositiveButton(getString(R.string.this_occurrence)) { dialog, _ ->
            presenter.notifyPresenterOfThisOccurrenceConfirmedClick()
            dialog.cancel()
            finish()
        }
        builder.setNeutralButton(getString(R.string.cancel)) { dialog, _ -> dialog.cancel() }
        builder.setNegativeButton(getString(R.string.all_future_occurrences)) { dialog, _ ->
            presenter.notifyPresenterOfFutureOccurrencesConfirmedClick()
            dialog.cancel()
            finish()
        }
        builder.create().show()
    }

    fun displayProfileCompletionDialog(familyMember: FamilyMember) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.incomplete_profile_title))
        builder.setMessage(getString(R.string.incomplete_profile_message))
        // The user must pick a button; only OK notifies the presenter.
        builder.setCancelable(false)
        // dismiss does not count as a cancel, so only this button reaches the presenter.
        builder.setPositiveButton(getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
            presenter.notifyPresenterOfProfileCompletionClick(familyMember)
        }
        builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
        builder.create().show()
    }
    // endregion

    fun startEditMemberActivity(familyMember: FamilyMember) {
        val intent = Intent(this, FamilyDialogActivity::class.java)
        // The cast to Parcelable throws if FamilyMember does not implement it.
        intent.putExtra("family_member", familyMember as Parcelable)
        intent.putExtra("eventtype", AppConstants.EventType.editEvent.value)
        intent.putExtra("hide_remove_button_boolean", false)
        intent.putExtra("AVOID_DIM_ANIMATION", false)
        // onActivityResult checks for this request code.
        startActivityForResult(intent, EDIT_FAMILY_MEMBER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                EDIT_FAMILY_MEMBER -> {
                    // onResume includes this member, then clears the id.
                    val memberId = data?.getStringExtra(FamilyDialogActivity.RETURN_SELECTED_MEMBER_ID)
                    if (!memberId.isNullOrEmpty()) {
                        newlyCompletedFamilyMemberId = memberId
                    }
                }
                // The camera writes to tempPhotoUri; the result intent carries nothing.
                PermissionManager.REQUEST_CODE_FOR_CAMERA -> presenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
                // The gallery result carries the picked image's URI in its data.
                PermissionManager.REQUEST_CODE_FOR_GALLERY -> presenter.notifyPresenterOfPhotoReceived(data?.data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once granted, the action that asked for the permission runs again.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA) {
                presenter.notifyPresenterOfTakePhoto()
            } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY) {
                presenter.notifyPresenterOfChooseFromLibrary()
            }
        }
    }

    /**
     * The View parameter lets these be wired from the layout's onClick attributes.
     */
    @Throws(CloneNotSupportedException::class)
    fun onConfirmClicked(v: View) {
        // The @Throws annotation only declares the exception for Java callers; the work is done by
        // the presenter.
        presenter.notifyPresenterOfPositiveButtonTap()
    }

    fun onTrashPressed(v: View) {
        presenter.notifyPresenterOfOnTrashClick()
    }

    fun showDeleteButton() {
        trashContainer.visibility = View.VISIBLE
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token only picks the window, so any attached view can be passed.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun notifyViewToDisplayDialog(avoidAnimation: Boolean) {
        // With avoidAnimation the dim background appears at full strength at once and only the
        // dialog bounces.
        if (avoidAnimation) {
            bgDimImageView.alpha = 1.0f
            SLViewUtils.startDialogWithBounceAnimation(layout, this)
        } else {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(layout, bgDimImageView, this)
        }
    }

    /**
     * The slide-down plays first; actualFinish runs when it ends.
     */
    override fun finish() {
        val downAnimation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        downAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationRepeat(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                // Hiding the layout at the end keeps it from showing again before the window
                // closes.
                layout.visibility = View.INVISIBLE
                actualFinish()
            }
        })
        layout.startAnimation(downAnimation)
    }

    fun actualFinish() {
        // super.finish skips the slide-down override; calling finish here would start the
        // animation again.
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    /**
     * Both base-class callbacks do nothing on this screen.
     */
    override fun cancelTapped() {}

    override fun positiveButtonTapped() {}

    companion object {
        /**
         * Request code for editing in FamilyDialogActivity, matched in onActivityResult.
         */
        const val EDIT_FAMILY_MEMBER = 0
    }
}
