/*
 * Runs the detail screen for one wallet transaction: WalletDetailActivity forwards its UI events
 * to the notifyPresenterOf… methods, and this class reads and writes the activity's widgets, view
 * tags and fields while loading and saving through the DBDataSource singleton. On creation it
 * fills the form from the WalletTransaction passed in the intent, including its category, tags,
 * receipt thumbnail and any stored repeat rule. Saving copies the form back into the transaction.
 * A repeat rule is expanded into cloned occurrences dated up to a repeat-until date, and edits or
 * deletes can apply to one occurrence or to it and every later one. Most handlers read
 * activity.walletTransaction and the date field's tag with !!, and both are set in
 * notifyPresenterOfOnCreateCompleted, so that call has to come first.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.galbetra.familyorganizer.Activities.WalletDetailActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.calendarInstance
import com.galbetra.familyorganizer.day
import com.galbetra.familyorganizer.hour
import com.galbetra.familyorganizer.minutes
import com.galbetra.familyorganizer.month
import com.galbetra.familyorganizer.year
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.TagToken
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Model2.WalletTransaction
import com.galbetra.familyorganizer.Model2.WalletTransactionRepeat
import com.galbetra.familyorganizer.Models.SpinnerAdapterData
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.CgUtils
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.SLUtils
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Apart from shownFamilyMemberList, it keeps no copy of the form. Every read goes back to the
 * activity's views, view tags and fields, so a value is only as current as the widget that holds
 * it.
 */
class WalletDetailPresenter(val activity: WalletDetailActivity) {
    val dbDataSource: DBDataSource
    val bottomSheetArray: Array<String>
    val repeatBottomSheetArray: Array<String>
    /**
     * This is the label of the pseudo-entry in the category list that opens the new-category
     * dialog. It is matched by exact text, so category lookups skip it and the save paths refuse
     * to store a transaction while it is the selected item.
     */
    val NEW_CATEGORY = "- New Category -"
    /**
     * This is the family member list last given to the adapter. notifyPresenterOfOnResume passes
     * it along with the freshly built list, so choices made on screen survive a trip to another
     * activity.
     */
    private var shownFamilyMemberList: List<FamilyMember>? = null

    /**
     * Both arrays hold bottom-sheet labels. In repeatBottomSheetArray, index 0 is the
     * single-occurrence choice and index 1 the multiple-occurrence choice, so a click index from
     * that sheet depends on this order.
     */
    init {
        dbDataSource = DBDataSource.getInstance(activity.applicationContext)
        val BottomSheetText = activity.getString(R.string.wallet_transaction_delete_text)
        bottomSheetArray = arrayOf(BottomSheetText)
        val thisText = activity.getString(R.string.this_occurrence_only)
        val multipleText = activity.getString(R.string.multiple_occurrences)
        repeatBottomSheetArray = arrayOf(thisText, multipleText)
    }

    /**
     * The order of the setup calls matters. Keyboard tags must be loaded before setupTransactionUI
     * moves the transaction's own tags out of that list. setupTransactionUI must assign
     * activity.walletTransaction and the date field tag before the repeat section reads both.
     */
    fun notifyPresenterOfOnCreateCompleted() {
        val transaction: WalletTransaction? =
            activity.intent.getParcelableExtra("WALLET_TRANSACTION")
        // If the intent holds no transaction, nothing is filled in, and the later handlers that
        // dereference activity.walletTransaction with !! have nothing to work on.
        if (transaction !== null) {
            activity.fromAddButtonActivity = activity.intent.getBooleanExtra("FROM_ADD_BUTTON_ACTIVITY", false)

            setupKeyboardTags()
            setupCategories(transaction)
            setupTransactionUI(transaction)
            setupPhotoUI(transaction)

            // transactionRepeat is the id of the stored repeat rule. An empty id makes
            // getRepeatDataFromDB return null, and the repeat UI then starts in the off state.
            val id = transaction.transactionRepeat
            val walletRepeat = getRepeatDataFromDB(id)
            // The loaded rule is attached to the transaction object itself, because the
            // positive-button and delete handlers read it from there rather than from the
            // database.
            activity.walletTransaction!!.walletTransactionRepeat = walletRepeat
            setRepeatUiData(walletRepeat)
        }
    }

    /**
     * Builds the list the family adapter shows from every stored member. A member is marked
     * included when its id is in transaction.memberIds, or when it is the member whose profile was
     * just completed. tempFamilyMember is skipped when null or empty.
     */
    private fun initFamilyMemberData(transaction: WalletTransaction, tempFamilyMember: String?): MutableList<FamilyMember> {
        val result: Map<String, FamilyMember>? = dbDataSource.allfamilyMembersAndBitmap
        val walletFamilyMembers = transaction.memberIds

        // The list shares its FamilyMember objects with the map, so setting isIncluded through the
        // map below also marks the entries in this list.
        val familyMemberList = result!!.values.toMutableList()

        if (tempFamilyMember.isNullOrEmpty().not()) {
            result[tempFamilyMember]?.isIncluded = true
        }

        for (id in walletFamilyMembers) {
            result[id]?.isIncluded = true
        }

        // Kotlin's compareBy treats a null birthday as smaller than any date, so members without a
        // birthday sort first.
        familyMemberList.sortWith(compareBy { it.birthday })

        return familyMemberList
    }

    /**
     * The full tag set becomes the keyboard suggestion list. setupTransactionUI later takes out
     * the tags the transaction already has.
     */
    private fun setupKeyboardTags() {
        val allTags = dbDataSource.allTagTokens
        activity.changeKeyboardTagList(allTags)
    }

    private fun setupCategories(transaction: WalletTransaction) {
        val walletCategories: List<WalletCategory> = dbDataSource.walletCategories

        var selectedCategoryIndex = 0
        for (i in walletCategories.indices) {
            if (walletCategories.get(i) != null) {
                if (walletCategories.get(i)!!.categoryName != NEW_CATEGORY) {

                    if (transaction.category == walletCategories[i]!!._id) {
                        selectedCategoryIndex = i
                    }
                }
            }
        }
        activity.setCategorySpinnerAdapter(walletCategories)
        val categoryEditText = walletCategories.get(selectedCategoryIndex)!!.categoryName
        activity.setCategorySpinnerPositionAndTag(categoryEditText, selectedCategoryIndex)
    }

    /**
     * Fills the header, delete button, amount, date, time, repeat choices, tags and notes from the
     * transaction. It also assigns activity.walletTransaction, which almost every other method
     * depends on.
     */
    private fun setupTransactionUI(transaction: WalletTransaction) {
        activity.walletTransaction = transaction

        val eventType = activity.intent.getIntExtra("eventtype", 0)

        var walletHeaderText = ""
        var walletDeleteText = ""

        // The header is chosen from the event type in the intent and the expense flag. An edit
        // event also sets the delete label. Any event type other than new or edit falls back to
        // the new-expense header with no delete label.
        if (transaction.isExpense && eventType == AppConstants.EventType.newEvent.value) {
            walletHeaderText = activity.getString(R.string.new_expense)
        } else if (!transaction.isExpense && eventType == AppConstants.EventType.newEvent.value) {
            walletHeaderText = activity.getString(R.string.new_credit)
        } else if (transaction.isExpense && eventType == AppConstants.EventType.editEvent.value) {
            walletHeaderText = activity.getString(R.string.edit_expense)
            walletDeleteText = activity.getString(R.string.remove_expense)
        } else if (!transaction.isExpense && eventType == AppConstants.EventType.editEvent.value) {
            walletHeaderText = activity.getString(R.string.edit_credit)
            walletDeleteText = activity.getString(R.string.remove_credit)
        } else {
            walletHeaderText = activity.getString(R.string.new_expense)
        }

        // A delete label exists only in the edit cases. Every other case marks the screen as new;
        // that flag is later passed to SLUtils.storeIdForMainActivityAnimationIfNeeded.
        if (walletDeleteText != "") {
            activity.showDeleteButton()
            activity.setDeleteText(walletDeleteText)
        } else {
            activity.isNew = true
        }

        activity.setWalletHeaderTextAndTag(walletHeaderText, transaction.isExpense)

        // The amount is shown in the default locale's currency format. convertStringToCurrency
        // parses the field back with the same format, so the two stay in step.
        val amountText = NumberFormat.getCurrencyInstance().format(transaction.amount)
        activity.setWalletAmountTextAndTag(amountText)

        // The date and time fields both receive the full dateGMT as their tag. calculateDateGMT
        // later merges the date from one tag with the time from the other.
        val dateText = DateUtility.eventLongDateString(transaction.dateGMT!!)
        activity.setDateEditTextAndTag(dateText, transaction.dateGMT)

        val timeText = DateUtility.timeString(transaction.dateGMT!!)
        activity.setTimeEditTextAndTag(timeText, transaction.dateGMT)

        val repeatArray = activity.resources.getStringArray(R.array.todo_repeat_array)
        activity.setRepeatSpinnerAdapter(repeatArray)

        // move the transaction's tags from the keyboard list to the selected tag list
        val keyboardTagList = activity.keyboardTagRecyclerAdapter?.list
        val tagList = transaction.tags
        val tagsToAdd = mutableListOf<TagToken>()
        if (keyboardTagList != null) {
            for (tag in tagList) {
                var i = 0
                // The index advances only when nothing is removed. removeAt shifts the next
                // element into slot i, so advancing after a removal would skip it. keyboardTagList
                // came from the same adapter property, so the removal shows through both
                // references.
                while (i < keyboardTagList.size) {
                    if (keyboardTagList[i]._id == tag) {
                        tagsToAdd.add(keyboardTagList[i])
                        activity.keyboardTagRecyclerAdapter?.list?.removeAt(i)
                    } else {
                        i++
                    }
                }
            }
            activity.changeKeyboardTagList(keyboardTagList)
            activity.changeTagList(tagsToAdd)
        }

        // An empty tag-input tag is the condition notifyPresenterOfBackspacePressed checks before
        // it selects or removes chips.
        activity.tagsEditTextTag = ""
        activity.setNotesEditTextText(transaction.notes)
    }

    /**
     * A non-blank receiptImageName shows the rounded image view right away and loads the thumbnail
     * asynchronously. Otherwise the default image is shown.
     */
    private fun setupPhotoUI(transaction: WalletTransaction) {
        if (!transaction.receiptImageName.isNullOrBlank()) {
            activity.showRoundedReceiptImage()

            // The listener holds the activity only weakly, so a pending thumbnail load does not
            // keep the activity reachable after it is finished.
            val activityReference = WeakReference(activity)
            dbDataSource.getWalletTransactionThumbnail(transaction, WalletDetailPhotoLoadListener(activityReference))
        } else {
            activity.showDefaultReceiptImage()
        }
    }

    private fun getRepeatDataFromDB(repeatId: String): WalletTransactionRepeat? {
        if (repeatId.isNotEmpty()) {
            val wtRepeat = dbDataSource.getWalletTransactionRepeatFromDb(repeatId)
            return wtRepeat
        }
        return null
    }

    /**
     * Sets up the repeat section. The flag is raised before the spinner position is set, so the
     * first repeat-item callback keeps the stored until date. The month and year options are built
     * from the date field before loadRepeatSpinnerData searches them.
     */
    private fun setRepeatUiData(walletRepeat: WalletTransactionRepeat?) {
        activity.initializingRepeatSpinner = true

        generateAndSetRepeatMonthlyData()
        generateAndSetRepeatYearlyData()
        addWeeklyButtonsLimitations()
        addBiWeeklyButtonsLimitations()

        // An existing rule restores its type, weekdays or month/year option and its until date,
        // and then locks the repeat controls. Only the until date stays editable, which
        // storeUntilDateAndGenerateWalletTransactionIfNeeded handles on save.
        if (walletRepeat != null) {
            activity.setRepeatSpinnerPositionAndTag(walletRepeat.repeatType.toInt())
            loadRepeatSpinnerData(walletRepeat)

            setRepeatUntilDate(walletRepeat.until!!)
            disableRepeatUiForNonNewWallet()
        } else {
            // Without a rule, the spinner is set to off and the until date starts at the
            // transaction's own date.
            activity.setRepeatSpinnerPositionAndTag(AppConstants.ScheduleRepeatType.off.ordinal)
            setRepeatUntilDate(activity.walletTransaction!!.dateGMT!!)
        }
    }

    /**
     * The monthly options come from DateDataGenerator for the current date field. If the date tag
     * is missing, the adapter is left as it was.
     */
    private fun generateAndSetRepeatMonthlyData() {
        val date = activity.dateEditTextDate
        if (date != null) {
            val monthlySpinnerAdapterData = DateDataGenerator.generateIntervalOptionsForMonth(date)
            activity.setMonthlySpinnerAdapterData(monthlySpinnerAdapterData)
        }
    }

    private fun generateAndSetRepeatYearlyData() {
        val date = activity.dateEditTextDate
        if (date != null) {
            val yearlySpinnerAdapterData = DateDataGenerator.generateIntervalOptionsForYear(date)
            activity.setYearlySpinnerAdapterData(yearlySpinnerAdapterData)
        }
    }

    /**
     * Restores the detail controls for a stored rule. Off and daily have no extra controls. Weekly
     * and bi-weekly decode the interval bitmask into checkboxes. Monthly and yearly pick the
     * spinner item whose intervalType equals the rule's; with no break, the last matching item
     * wins.
     */
    private fun loadRepeatSpinnerData(walletRepeat: WalletTransactionRepeat) {
        val repeatType = walletRepeat.repeatType
        if (repeatType == AppConstants.ScheduleRepeatType.off.ordinal || repeatType == AppConstants.ScheduleRepeatType.daily.ordinal) {

        } else if (repeatType == AppConstants.ScheduleRepeatType.weekly.ordinal) {
            setDefaultButtonForWeekly(walletRepeat.interval.toInt())
        } else if (repeatType == AppConstants.ScheduleRepeatType.biweekly.ordinal) {
            setDefaultButtonForBiweekly(walletRepeat.interval.toInt())
        } else if (repeatType == AppConstants.ScheduleRepeatType.monthly.ordinal) {
            for ((i, item) in activity.monthlySpinnerAdapter!!.getItems()!!.withIndex()) {
                if (item.intervalType == walletRepeat.intervalType) {
                    activity.setMonthlySpinnerPositionAndTag(i)
                }
            }
        } else if (repeatType == AppConstants.ScheduleRepeatType.yearly.ordinal) {
            for ((i, item) in activity.yearlySpinnerAdapter!!.getItems()!!.withIndex()) {
                if (item.intervalType == walletRepeat.intervalType) {
                    activity.setYearlySpinnerPositionAndTag(i)
                }
            }
        }
    }

    /**
     * Disables the repeat type spinner, both option spinners and all fourteen weekday checkboxes,
     * so an existing rule's pattern cannot be changed here. The repeat-until field is not touched.
     */
    private fun disableRepeatUiForNonNewWallet() {
        val repeatSpinner = activity.findViewById<Spinner>(R.id.repeatSpinner)
        val repeatMonthSpinner = activity.findViewById<Spinner>(R.id.repeatMonthSpinner)
        val repeatYearSpinner = activity.findViewById<Spinner>(R.id.repeatYearlySpinner)

        val sundayWeeklyButton = activity.findViewById<CheckBox>(R.id.sundayWeeklyButton)
        val mondayWeeklyButton = activity.findViewById<CheckBox>(R.id.mondayWeeklyButton)
        val tuesdayWeeklyButton = activity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton)
        val wednesdayWeeklyButton = activity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton)
        val thursdayWeeklyButton = activity.findViewById<CheckBox>(R.id.thursdayWeeklyButton)
        val fridayWeeklyButton = activity.findViewById<CheckBox>(R.id.fridayWeeklyButton)
        val saturdayWeeklyButton = activity.findViewById<CheckBox>(R.id.saturdayWeeklyButton)

        val sundayBiweeklyButton = activity.findViewById<CheckBox>(R.id.sundayBiweeklyButton)
        val mondayBiweeklyButton = activity.findViewById<CheckBox>(R.id.mondayBiweeklyButton)
        val tuesdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton)
        val wednesdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton)
        val thursdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton)
        val fridayBiweeklyButton = activity.findViewById<CheckBox>(R.id.fridayBiweeklyButton)
        val saturdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton)


        repeatSpinner.setEnabled(false)
        repeatMonthSpinner.setEnabled(false)
        repeatYearSpinner.setEnabled(false)

        sundayWeeklyButton.setEnabled(false)
        mondayWeeklyButton.setEnabled(false)
        tuesdayWeeklyButton.setEnabled(false)
        wednesdayWeeklyButton.setEnabled(false)
        thursdayWeeklyButton.setEnabled(false)
        fridayWeeklyButton.setEnabled(false)
        saturdayWeeklyButton.setEnabled(false)

        sundayBiweeklyButton.setEnabled(false)
        mondayBiweeklyButton.setEnabled(false)
        tuesdayBiweeklyButton.setEnabled(false)
        wednesdayBiweeklyButton.setEnabled(false)
        thursdayBiweeklyButton.setEnabled(false)
        fridayBiweeklyButton.setEnabled(false)
        saturdayBiweeklyButton.setEnabled(false)
    }

    /**
     * interval is the weekday mask written by getWeeklyInterval. Each weekday's value is tested
     * with a bitwise and, and a box is only ever checked here, never unchecked. The test gives
     * back the boxes that were summed only if each weekday value is a separate bit.
     */
    private fun setDefaultButtonForWeekly(interval: Int) {
        val sundayWeeklyButton = activity.findViewById<CheckBox>(R.id.sundayWeeklyButton)
        val mondayWeeklyButton = activity.findViewById<CheckBox>(R.id.mondayWeeklyButton)
        val tuesdayWeeklyButton = activity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton)
        val wednesdayWeeklyButton = activity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton)
        val thursdayWeeklyButton = activity.findViewById<CheckBox>(R.id.thursdayWeeklyButton)
        val fridayWeeklyButton = activity.findViewById<CheckBox>(R.id.fridayWeeklyButton)
        val saturdayWeeklyButton = activity.findViewById<CheckBox>(R.id.saturdayWeeklyButton)

        if ((interval and AppConstants.ScheduleRepeatWeekdays.sunday.value) > 0) {
            sundayWeeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.monday.value) > 0) {
            mondayWeeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.tuesday.value) > 0) {
            tuesdayWeeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.wednesday.value) > 0) {
            wednesdayWeeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.thursday.value) > 0) {
            thursdayWeeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.friday.value) > 0) {
            fridayWeeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.saturday.value) > 0) {
            saturdayWeeklyButton.isChecked = true
        }
    }

    /**
     * Decodes the mask the same way as setDefaultButtonForWeekly, but for the bi-weekly checkbox
     * row.
     */
    private fun setDefaultButtonForBiweekly(interval: Int) {
        val sundayBiweeklyButton = activity.findViewById<CheckBox>(R.id.sundayBiweeklyButton)
        val mondayBiweeklyButton = activity.findViewById<CheckBox>(R.id.mondayBiweeklyButton)
        val tuesdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton)
        val wednesdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton)
        val thursdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton)
        val fridayBiweeklyButton = activity.findViewById<CheckBox>(R.id.fridayBiweeklyButton)
        val saturdayBiweeklyButton = activity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton)

        if ((interval and AppConstants.ScheduleRepeatWeekdays.sunday.value) > 0) {
            sundayBiweeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.monday.value) > 0) {
            mondayBiweeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.tuesday.value) > 0) {
            tuesdayBiweeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.wednesday.value) > 0) {
            wednesdayBiweeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.thursday.value) > 0) {
            thursdayBiweeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.friday.value) > 0) {
            fridayBiweeklyButton.isChecked = true
        }
        if ((interval and AppConstants.ScheduleRepeatWeekdays.saturday.value) > 0) {
            saturdayBiweeklyButton.isChecked = true
        }
    }

    /**
     * Decides whether the image menu offers a view option. A changed image offers it only if a new
     * URI is present, since a cleared image has nothing to view. An unchanged image offers it only
     * when the transaction already has a stored receipt name.
     */
    fun notifyPresenterOfReceiptPressed() {
        val isImageChanged = activity.walletReceiptImageViewChangedBoolean
        val transaction = activity.walletTransaction
        val receiptUri = activity.walletReceiptImageViewUri

        if (isImageChanged && receiptUri != null) {
            activity.displayImageOptionsWithViewOption()
        } else if (isImageChanged) {
            activity.displayImageOptions()
        } else if (transaction!!.receiptImageName.isNullOrBlank()) {
            activity.displayImageOptions()
        } else {
            activity.displayImageOptionsWithViewOption()
        }
    }

    /**
     * Without camera permission, this only requests it. The capture itself starts on a later tap.
     */
    fun notifyPresenterOfTakePhoto() {
        if (!PermissionManager.checkCameraPermission(activity.applicationContext)) {
            PermissionManager.requestCameraPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        } else {
            // The URI of the photo being taken is stored on the activity, which receives the
            // camera result separately.
            val uri = PhotoMgr.takePictureWithCamera(activity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
            activity.tempPhotoUri = uri
        }
    }

    /**
     * Without read permission, this only requests it. The gallery picker opens on a later tap once
     * permission is granted.
     */
    fun notifyPresenterOfChooseFromLibrary() {
        if (!PermissionManager.checkReadDataPermission(activity.applicationContext)) {
            PermissionManager.requestReadDataPermission(
                activity,
                PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY
            )
        } else {
            PhotoMgr.selectPhotoFromGallery(activity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }

    /**
     * A pending, unsaved image is shown from its URI. Otherwise the stored receipt is looked up by
     * the transaction's _id.
     */
    fun notifyPresenterOfViewPhoto() {
        val receiptUri = activity.walletReceiptImageViewUri
        if (receiptUri == null) {
            val transaction = activity.walletTransaction
            PhotoMgr.showViewImageActivity(activity, transaction!!._id, "Receipt")
        } else {
            PhotoMgr.showViewImageActivity(activity, receiptUri, "Receipt", true)
        }
    }

    fun notifyPresenterOfCategoryEditTextClick() {
        activity.notifyViewToOpenSpinner()
    }

    fun notifyPresenterOfDeletePhoto() {
        activity.clearWalletReceiptImageViewAndBitmapTagAndUriTag()
    }

    /**
     * The image is rotated first. It is only accepted when both the bitmap and the URI are
     * non-null, so a failed decode leaves the current receipt in place.
     */
    fun notifyPresenterOfPhotoReceived(uri: Uri?) {
        val bitmap = PhotoMgr.rotateImage(activity, uri)

        if (bitmap != null && uri != null) {
            activity.setWalletReceiptImageViewAndBitmapTagAndUriTag(bitmap, uri)
        }
    }

    /**
     * Picking the pseudo-entry opens the dialog with the previous position, so a cancel can
     * restore it through notifyPresenterOfNoCategoryAdded. The spinner tag is set to the picked
     * item in either case.
     */
    fun notifyPresenterOfCategoryItemSelected(selectedString: String, newItemPosition: Int, oldItemPosition: Int) {
        if (selectedString == NEW_CATEGORY) {
            activity.showNewCategoryDialog(oldItemPosition)
        }
        activity.setCategorySpinnerTag(selectedString, newItemPosition)
    }

    /**
     * An existing category with the same name is selected instead of a duplicate being created;
     * without a break, the last match wins. Otherwise a new category is saved, the list is
     * reloaded from the database, and the new name is looked up in it to find its position.
     */
    fun notifyPresenterOfNewCategoryAdded(text: String) {
        val categorySpinnerAdapter = activity.categorySpinnerAdapter
        if (categorySpinnerAdapter != null) {
            var foundCategory = false
            for (i in 0..categorySpinnerAdapter.count - 1) {
                val walletCategoryItem = categorySpinnerAdapter.getItem(i)
                if (walletCategoryItem != null && text == walletCategoryItem.categoryName) {
                    activity.setCategorySpinnerPositionAndTag(walletCategoryItem.categoryName, i)
                    foundCategory = true
                }
            }
            if (foundCategory.not()) {
                val newCategory = dbDataSource.createNewWalletCategory()
                newCategory.categoryName = text
                dbDataSource.saveModel(newCategory as BaseModel)
                // If the reloaded list has no entry with this name, index 0 is selected.
                var selectedCategoryIndex = 0
                val walletCategories = dbDataSource.walletCategories
                for (i in walletCategories.indices) {
                    if (walletCategories[i] != null) {
                        if (text == walletCategories[i]!!.categoryName) {
                            selectedCategoryIndex = i
                        }
                    }
                }
                activity.setCategorySpinnerAdapter(walletCategories)
                val categoryEditText = walletCategories[selectedCategoryIndex]!!.categoryName
                activity.setCategorySpinnerPositionAndTag(categoryEditText, selectedCategoryIndex)
            }
        }
    }

    fun notifyPresenterOfNoCategoryAdded(selectedItemPosition: Int) {
        activity.setCategorySpinnerPosition(selectedItemPosition)
    }

    /**
     * The picker opens at the date stored in the date field's tag. With no tag, nothing opens. The
     * type value tells notifyPresenterOfDatePickerResult which field the result is for.
     */
    fun notifyPresenterOfDateEditTextClick() {
        val currentDate = activity.dateEditTextDate
        var calendar: Calendar? = null
        if (currentDate != null) {
            calendar = currentDate.calendarInstance
        }

        val dateType = AppConstants.WalletEditTextType.date

        if (calendar != null) {
            activity.openDatePickerDialog(calendar.year, calendar.month, calendar.day, dateType)
        }
    }

    fun notifyPresenterOfTimeEditTextClick() {
        val currentDate = activity.timeEditTextDate
        var calendar: Calendar? = null
        if (currentDate != null) {
            calendar = currentDate.calendarInstance
        }
        if (calendar != null) {
            activity.openTimePickerDialog(calendar.hour, calendar.minutes)
        }
    }

    /**
     * Uses the same date picker as the transaction date. The repeatUntil type sends the result to
     * setRepeatUntilDate.
     */
    fun notifyPresenterOfRepeatUntilEditTextClick() {
        val currentDate = activity.repeatUntilEditTextDate
        var calendar: Calendar? = null
        if (currentDate != null) {
            calendar = currentDate.calendarInstance
        }

        val dateType = AppConstants.WalletEditTextType.repeatUntil

        if (calendar != null) {
            activity.openDatePickerDialog(calendar.year, calendar.month, calendar.day, dateType)
        }
    }

    /**
     * Only hour and minute are set. The rest of the Date is the current moment, and
     * calculateDateGMT later takes the day from the date field's tag through
     * DateUtility.mergeDateAndTime.
     */
    fun notifyPresenterOfTimePickerResult(hour: Int, min: Int) {
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, min)
        val walletDate = calendar.time

        val timeText = DateUtility.timeString(walletDate)
        activity.setTimeEditTextAndTag(timeText, walletDate)
    }

    /**
     * Month follows java.util.Calendar's zero-based numbering, as supplied by the picker, and the
     * time of day is set to 00:00:00.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, month: Int, day: Int, editTextType: AppConstants.WalletEditTextType) {
        val calendar = Calendar.getInstance()
        when (editTextType.ordinal) {
            AppConstants.WalletEditTextType.date.ordinal -> {
                calendar.set(year, month, day, 0, 0, 0)
                val walletDate = calendar.time

                val dateText = DateUtility.eventLongDateString(walletDate)
                activity.setDateEditTextAndTag(dateText, walletDate)
                // A new date changes which weekday checkbox is locked and which monthly and yearly
                // options apply, so both are rebuilt. The until date is then reset from the new
                // date for the current repeat type.
                addWeeklyButtonsLimitations()
                addBiWeeklyButtonsLimitations()
                generateAndSetRepeatMonthlyData()
                generateAndSetRepeatYearlyData()
                setDefaultDateUntil()
            }
            AppConstants.WalletEditTextType.repeatUntil.ordinal -> {
                calendar.set(year, month, day, 0, 0, 0)
                val repeatWalletUntilDate = calendar.time
                setRepeatUntilDate(repeatWalletUntilDate)
            }
        }
    }

    /**
     * Matching is on the spinner's exact item text, so only these six strings switch the visible
     * repeat controls.
     */
    fun notifyPresenterOfRepeatItemSelected(itemString: String) {
        when (itemString) {
            "Off" -> activity.showRepeatSingle()
            "Daily" -> activity.showRepeatDaily()
            "Weekly" -> activity.showRepeatWeekly()
            "Bi-Weekly" -> activity.showRepeatBiWeekly()
            "Monthly" -> activity.showRepeatMonthly()
            "Yearly" -> activity.showRepeatYearly()
        }

        // The first call after setRepeatUiData comes from setting the spinner position. It only
        // clears the flag, keeping a loaded rule's until date. Later user selections reset the
        // until date to the default for the chosen type.
        if (activity.initializingRepeatSpinner == true) {
            activity.initializingRepeatSpinner = false
        } else {
            setDefaultDateUntil()
        }
    }

    /**
     * All weekly boxes are reset, then the box for the date field's weekday is made unclickable.
     * Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7.
     */
    private fun addWeeklyButtonsLimitations() {
        activity.resetWeeklyButtons()
        val walletDate = activity.dateEditTextDate

        var calendar: Calendar? = null
        if (walletDate != null) {
            calendar = walletDate.calendarInstance
        }
        if (calendar != null) {
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            activity.removeClickabilityFromWeeklyButton(dayOfWeek)
        }
    }

    private fun addBiWeeklyButtonsLimitations() {
        activity.resetBiWeeklyButtons()
        val walletDate = activity.dateEditTextDate
        var calendar: Calendar? = null
        if (walletDate != null) {
            calendar = walletDate.calendarInstance
        }
        if (calendar != null) {
            val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK)
            activity.removeClickabilityFromBiWeeklyButton(dayOfWeek)
        }
    }

    /**
     * A null or "Off" selection leaves the until date unchanged.
     */
    private fun setDefaultDateUntil() {
        val repeatText = activity.repeatSpinnerItem
        if (repeatText != null) {
            when (repeatText) {
                "Daily" -> setDefaultDateUntilForDaily()
                "Weekly" -> setDefaultDateUntilForWeekly()
                "Bi-Weekly" -> setDefaultDateUntilForBiWeekly()
                "Monthly" -> setDefaultDateUntilForMonth()
                "Yearly" -> setDefaultDateUntilForYear()
            }
        }
    }

    /**
     * Default spans are counted from the date field: 3 months for daily, 6 months for weekly and
     * bi-weekly, 1 year for monthly and 5 years for yearly.
     */
    private fun setDefaultDateUntilForDaily() {
        val repeatDayUntilDate = calculateDateWithOffset(Calendar.MONTH, 3)
        setRepeatUntilDate(repeatDayUntilDate)
    }

    private fun setDefaultDateUntilForWeekly() {
        val repeatWeekUntilDate = calculateDateWithOffset(Calendar.MONTH, 6)
        setRepeatUntilDate(repeatWeekUntilDate)
    }

    private fun setDefaultDateUntilForBiWeekly() {
        val repeatBiWeeklyUntilDate = calculateDateWithOffset(Calendar.MONTH, 6)
        setRepeatUntilDate(repeatBiWeeklyUntilDate)
    }

    private fun setDefaultDateUntilForMonth() {
        val repeatMonthUntilDate = calculateDateWithOffset(Calendar.YEAR, 1)
        setRepeatUntilDate(repeatMonthUntilDate)
    }

    private fun setDefaultDateUntilForYear() {
        val repeatYeaUntilDate = calculateDateWithOffset(Calendar.YEAR, 5)
        setRepeatUntilDate(repeatYeaUntilDate)
    }

    /**
     * This adds the offset to the date field's day. For example, a date of 10 March with
     * Calendar.MONTH and 3 gives 10 June. If the date tag is missing, the current moment is
     * returned with no offset.
     */
    private fun calculateDateWithOffset(type: Int, addedAmount: Int): Date {
        val date = activity.dateEditTextDate
        var calendar: Calendar? = null
        if (date != null) {
            calendar = date.calendarInstance
        }
        return if (calendar != null) {
            calendar.add(type, addedAmount)
            calendar.time
        } else {
            Date()
        }
    }

    /**
     * The date is passed through CgUtils.midnight and then CgUtils.endOfDay before being shown.
     * The resulting Date is stored as the field's tag, which the repeatUntilDate getter reads
     * back.
     */
    private fun setRepeatUntilDate(date: Date) {
        var temp = date
        temp = CgUtils.midnight(temp)
        temp = CgUtils.endOfDay(temp)

        val repeatWalletUntilText = DateUtility.eventLongDateString(temp)
        activity.setRepeatUntilDateTextAndTag(repeatWalletUntilText, temp)
    }

    /**
     * Reads the until date from the field's tag, not its text, and falls back to the current
     * moment when the tag is not a Date.
     */
    val repeatUntilDate: Date
        get() {
            val tag = activity.findViewById<TextInputEditText>(R.id.repeatUntilEditText).tag
            return if (tag is Date) {
                tag
            } else {
                Date()
            }
        }

    /**
     * A member without a birthday cannot be included. The box is unchecked again and the
     * profile-completion dialog opens instead. Otherwise isIncluded follows the box, which
     * getSelectedMemberIds reads on save, and the tint marks unselected members.
     */
    fun notifyPresenterOfFamilyItemClick(checkBox: CheckBox, checked: Boolean, familyMember: FamilyMember?) {
        if (familyMember != null) {
            if (familyMember.birthday == null && checked) {
                checkBox.isChecked = false
                activity.displayProfileCompletionDialog(familyMember)
            } else {
                familyMember.isIncluded = checked
                if (checked) {
                    activity.removeCheckBoxTint(checkBox)
                } else {
                    activity.addCheckBoxTint(checkBox)
                }
            }
        }
    }

    /**
     * Moves the suggestion into the chosen tags and stamps lastUsedDate. The backspace path uses
     * that stamp to sort suggestions when a tag is handed back.
     */
    fun notifyPresenterOfKeyboardTagClick(adapterPosition: Int) {
        val tag = activity.keyboardTagRecyclerAdapter?.list?.get(adapterPosition)
        if (tag != null) {
            tag.lastUsedDate = Date()
            activity.keyboardTagRecyclerAdapter?.list?.remove(tag)
            activity.updateKeyboardTagAdapter()
            activity.tagRecyclerAdapter?.list?.add(tag)
            activity.updateTagAdapter()
        }
    }

    /**
     * Opens the tag input only when it is not already visible. It focuses the input, shows the
     * soft keyboard and reveals the suggestion row.
     */
    fun notifyPresenterOfTagContainerClick() {
        if (activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).visibility != View.VISIBLE) {
            activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).visibility = View.VISIBLE
            activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).requestFocus()
            // No-suggestions together with the visible-password variation keeps the keyboard from
            // offering autocomplete for tag text.
            activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).inputType =
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText), InputMethodManager.SHOW_IMPLICIT)

            if (activity.findViewById<LinearLayout>(R.id.keyboardTagContainer).visibility != View.VISIBLE) {
                activity.findViewById<LinearLayout>(R.id.keyboardTagContainer).visibility = View.VISIBLE
            }
        }
    }

    /**
     * While the input is hidden, a tap on a chip just opens it. Otherwise the tap toggles that
     * chip's selection, and clearAllTags runs first so that at most one chip is selected at a
     * time.
     */
    fun notifyPresenterOfTagClick(adapterPosition: Int) {
        if (activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).visibility == View.VISIBLE) {
            val tag = activity.tagRecyclerAdapter?.list?.get(adapterPosition)
            if (tag != null) {
                if (tag.isSelected == true) {
                    activity.tagRecyclerAdapter?.list?.get(adapterPosition)?.isSelected = false
                    activity.updateTagAdapter()
                    activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).requestFocus()
                } else {
                    clearAllTags()
                    activity.tagRecyclerAdapter?.list?.get(adapterPosition)?.isSelected = true
                    activity.updateTagAdapter()
                    activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).requestFocus()
                }
            }
        } else {
            notifyPresenterOfTagContainerClick()
        }
    }

    fun notifyPresenterOfSpacePressed(s: CharSequence) {
        addTag(s.toString())
    }

    /**
     * Clears chip selection, hides the input, adds the trimmed text as a tag, and closes the
     * keyboard.
     */
    fun notifyPresenterOfIMEDoneClickForTagEditText(textView: TextView) {
        clearAllTags()
        activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).visibility = View.INVISIBLE
        val tagText = textView.text.toString().trim()
        addTag(tagText)
        handleKeyboardClose(activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText) as EditText)
    }

    /**
     * Leaving with back drops the typed text without adding it.
     */
    fun notifyPresenterOfBackPressedForTagEditText(editText: EditText) {
        activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).visibility = View.INVISIBLE
        editText.setText("")
        clearAllTags()
        handleKeyboardClose(activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText) as EditText)
    }

    /**
     * The window token of the given field is used to hide the keyboard, and then focus goes back
     * to the activity's default view.
     */
    private fun handleKeyboardClose(v: EditText) {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0)
        activity.setDefaultFocus()
    }

    /**
     * Blank or space-only text is ignored. The TagToken is created without touching the database;
     * saveAndGetFinalTags stores it or matches it by name on save.
     */
    fun addTag(s: String) {
        val tagText = s.trim()

        if (tagText != "") {
            val tagToken = TagToken()
            tagToken.tagName = tagText
            activity.tagRecyclerAdapter?.list?.add(tagToken)
            activity.updateTagAdapter()
            // detach the text watcher so that clearing the text doesn't trigger it
            activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).removeTextChangedListener(activity.tagTextWatcher)
            activity.tagsEditTextTagAndText = ""
            activity.findViewById<ExtendedEditText>(R.id.dialogWalletTagInputEditText).addTextChangedListener(activity.tagTextWatcher)
        }
    }

    /**
     * Selects the last chip. It is only called when no chip is selected, so at most one stays
     * selected.
     */
    private fun selectFromTagList() {
        val tagList = activity.tagRecyclerAdapter?.list

        if (tagList == null || tagList.isEmpty()) {
            return
        } else {
            tagList.reversed().first().isSelected = true
            activity.updateTagAdapter()
        }
    }

    /**
     * Clears selection on every chip. isSelected is read with !!, so each chip in the list must
     * have it set.
     */
    private fun clearAllTags() {
        val tagList = activity.tagRecyclerAdapter?.list
        if (tagList != null) {
            for (i in 0 until activity.tagRecyclerAdapter?.list?.size!!) {
                if (tagList[i].isSelected!!) {
                    tagList[i].isSelected = false
                }
            }
            activity.updateTagAdapter()
        }
    }

    /**
     * Only acts when the tag input text is empty. Within the shown selection paths, a first press
     * selects the last chip and a second press removes the selected chip.
     */
    fun notifyPresenterOfBackspacePressed() {
        if (activity.tagsEditTextTag == "") {
            val tagList = activity.tagRecyclerAdapter?.list
            if (tagList != null) {
                var removalCount = 0
                val removeTagsWithThisId = ArrayList<Int>()
                for (i in tagList.indices) {
                    if (tagList[i].isSelected!!) {
                        removeTagsWithThisId.add(i)
                    }
                }
                for (remove in removeTagsWithThisId) {
                    // A removed chip with a non-empty _id is handed back to the suggestions, which
                    // are re-sorted by lastUsedDate with the newest first.
                    if (tagList[remove]._id != "") {
                        activity.keyboardTagRecyclerAdapter?.list?.add(tagList[remove])
                        tagList[remove].isSelected = false
                        activity.keyboardTagRecyclerAdapter?.list?.sortWith(compareByDescending { it.lastUsedDate })
                        activity.updateKeyboardTagAdapter()
                    }
                    tagList.removeAt(remove)
                    removalCount++
                }
                // Nothing was selected, so the last chip is selected instead of removed.
                if (removalCount == 0) {
                    selectFromTagList()
                }
                activity.updateTagAdapter()
            }
        }
    }

    /**
     * Mirrors the typed tag text into the activity. notifyPresenterOfBackspacePressed compares it
     * with the empty string to decide whether backspace edits text or chips.
     */
    fun notifyPresenterOfTagTextAdded(text: String) {
        activity.tagsEditTextTag = text
    }

    /**
     * The suggestion row is shown only while the tag input has focus.
     */
    fun notifyPresenterOfTagFocusLost() {
        activity.findViewById<LinearLayout>(R.id.keyboardTagContainer).visibility = View.GONE
    }

    fun notifyPresenterOfTagFocusGained() {
        if (activity.findViewById<LinearLayout>(R.id.keyboardTagContainer).visibility != View.VISIBLE) {
            activity.findViewById<LinearLayout>(R.id.keyboardTagContainer).visibility = View.VISIBLE
        }
    }

    /**
     * An empty repeat id means a one-off transaction, which gets the single delete sheet.
     * Otherwise the sheet asks about this or later occurrences.
     */
    fun notifyPresenterOfOnTrashClick() {
        if (activity.walletTransaction!!.transactionRepeat == "") {
            activity.showSingleDeleteBottomSheet()
        } else {
            activity.showRepeatDeleteBottomSheet()
        }
    }

    /**
     * Attachments are removed before the transaction record itself is deleted.
     */
    fun notifyPresenterOfNoRepeatDeleteBottomSheetClick() {
        val transaction = activity.walletTransaction
        dbDataSource.removeAllAttachments(transaction!!)
        dbDataSource.deleteModel(transaction)
    }

    /**
     * New entries are saved whole. Edits of a one-off, or edits with repeat off, are saved the
     * same way. Edits of a repeating transaction first apply a changed until date and then either
     * ask which occurrences a form change should affect, or close.
     */
    @Throws(CloneNotSupportedException::class)
    fun notifyPresenterOfPositiveButtonTap() {
        val isNew = activity.intent.getIntExtra("eventtype", 0) == AppConstants.EventType.newEvent.value
        if (isNew) {
            submitNewEntry()
            // This runs after submitNewEntry, so the transaction passed in already carries the _id
            // returned by the save.
            SLUtils.storeIdForMainActivityAnimationIfNeeded(activity.walletTransaction!! as BaseModel, activity.fromAddButtonActivity, activity.isNew)
        } else {
            val selectedItem = activity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem
            // wasPreviouslySingle sends a one-off edit through the new-entry path. There, a repeat
            // chosen now creates its rule and occurrences as for a new transaction.
            if ((selectedItem is String && selectedItem == "Off") || wasPreviouslySingle()) {
                submitNewEntry()
            } else {
                val changedRepeatUntilDateAndCreatedWalletTransaction = storeUntilDateAndGenerateWalletTransactionIfNeeded()

                val walletTransaction = activity.walletTransaction

                // The confirmation dialog only appears when the until change did not delete the
                // current transaction and the form differs from the stored object.
                if (changedRepeatUntilDateAndCreatedWalletTransaction == false && wasThereChangesToWalletTransactionUiData(walletTransaction!!)) {
                    activity.showConfirmationDialogForWalletTransactionUiDataChange()
                } else {
                    saveImageAttachmentIfNeeded(walletTransaction!!)
                    activity.finish()
                }
            }
        }
    }

    /**
     * Builds a fresh transaction of the same kind from the form and compares it with the one being
     * edited using WalletTransaction.equal. It returns true when they differ.
     */
    fun wasThereChangesToWalletTransactionUiData(walletTransaction: WalletTransaction): Boolean {
        val newWalletTransaction = dbDataSource.createNewWalletTransaction(walletTransaction.isExpense)!!
        getWalletTransactionUiDataAndStoreIntoWalletTransaction(newWalletTransaction)

        return newWalletTransaction.equal(walletTransaction) == false
    }

    /**
     * Applies a changed until date to an existing rule. An earlier date deletes every occurrence
     * dated after it, and deletes the rule too if that removes all of them. A later date generates
     * and saves new occurrences after the latest one. It returns true only when the current
     * transaction was among those deleted.
     */
    @Throws(CloneNotSupportedException::class)
    fun storeUntilDateAndGenerateWalletTransactionIfNeeded(): Boolean {
        var createdWalletTransaction = false
        val walletTransaction = activity.walletTransaction
        val walletTransactionRepeat = walletTransaction!!.walletTransactionRepeat
        if (walletTransactionRepeat != null) {
            // A rule with no until date is compared as if it ended now.
            val oldUntilDate = walletTransactionRepeat.until ?: Date()
            val newUntilDate = repeatUntilDate

            if (newUntilDate.compareTo(oldUntilDate) < 0) {
                val listToDelete = mutableListOf<WalletTransaction>()
                val transactionsWithRepeat = dbDataSource.getWalletTransactionsWithRepeatFromDB(walletTransactionRepeat)
                for (wt in transactionsWithRepeat) {
                    if (wt.dateGMT!! > newUntilDate) {
                        listToDelete.add(wt)
                        if (wt._id == walletTransaction._id) {
                            createdWalletTransaction = true
                        }
                    }
                }

                // If every occurrence is past the new date, the rule is deleted instead of being
                // given an until date that no occurrence meets.
                if (transactionsWithRepeat.size == listToDelete.size) {
                    dbDataSource.deleteModel(walletTransactionRepeat)
                } else {
                    walletTransactionRepeat.until = newUntilDate
                    dbDataSource.saveModel(walletTransactionRepeat!!)
                }
                dbDataSource.deleteModel(listToDelete as List<BaseModel>)
            } else if (newUntilDate.compareTo(oldUntilDate) > 0) {
                val transactionsWithRepeat: List<WalletTransaction> = dbDataSource.getWalletTransactionsWithRepeatFromDB(walletTransactionRepeat)
                if (transactionsWithRepeat.isNotEmpty()) {
                    // The loop keeps the latest dateGMT; with <= a later tie replaces the earlier
                    // one. New occurrences are generated forward from this one, so none duplicates
                    // an existing date.
                    var biggestTransactionWithRepeat = transactionsWithRepeat.first()
                    for (wt in transactionsWithRepeat) {
                        if (biggestTransactionWithRepeat.dateGMT!! <= wt.dateGMT!!) {
                            biggestTransactionWithRepeat = wt
                        }
                    }

                    walletTransactionRepeat.until = newUntilDate
                    biggestTransactionWithRepeat.walletTransactionRepeat = walletTransactionRepeat
                    // The rule's type and intervals are rewritten from the locked form controls,
                    // and clones of the latest occurrence are built up to the new until date.
                    val newList = getNewWalletTransactionRepeatUiDataAndStoreIntoWalletTransaction(biggestTransactionWithRepeat)

                    dbDataSource.saveModel(biggestTransactionWithRepeat.walletTransactionRepeat!!)
                    dbDataSource.saveModel(newList as List<BaseModel>)
                }
            }
        }

        return createdWalletTransaction
    }

    /**
     * Writes the form's repeat type, intervals and until date into the transaction's rule, then
     * builds the following occurrences. The transaction itself is not part of the list. An
     * unrecognised spinner item, or a missing monthly or yearly option, yields an empty list.
     */
    @Throws(CloneNotSupportedException::class)
    fun getNewWalletTransactionRepeatUiDataAndStoreIntoWalletTransaction(walletTransaction: WalletTransaction): MutableList<WalletTransaction> {
        var walletTransactionList = mutableListOf<WalletTransaction>()

        val walletTransactionRepeat = walletTransaction.walletTransactionRepeat
        val selectedItem = activity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem

        if (selectedItem is String) {
            val untilDate = repeatUntilDate
            walletTransaction.walletTransactionRepeat!!.until = untilDate
            // All interval fields are zeroed first, so values from a previously chosen type do not
            // survive a type change.
            walletTransactionRepeat!!.intervalType = 0
            walletTransactionRepeat.interval = 0
            walletTransactionRepeat.interval2 = 0
            walletTransactionRepeat.interval3 = 0

            when (selectedItem) {
                "Daily" -> {
                    walletTransactionRepeat.repeatType = AppConstants.ScheduleRepeatType.daily.ordinal
                    walletTransactionList = generateWalletTransactionForRepeatDaily(walletTransaction)
                }
                "Weekly" -> {
                    walletTransactionRepeat.repeatType = AppConstants.ScheduleRepeatType.weekly.ordinal
                    walletTransactionRepeat.interval = getWeeklyInterval()
                    walletTransactionList = generateWalletTransactionForRepeatWeekly(walletTransaction)
                }
                "Bi-Weekly" -> {
                    walletTransactionRepeat.repeatType = AppConstants.ScheduleRepeatType.biweekly.ordinal
                    walletTransactionRepeat.interval = getBiWeeklyInterval()
                    walletTransactionList = generateWalletTransactionForRepeatBiWeekly(walletTransaction)
                }
                "Monthly" -> {
                    walletTransactionRepeat.repeatType = AppConstants.ScheduleRepeatType.monthly.ordinal
                    val spinnerAdapterData = getRepeatMonthSpinner()
                    if (spinnerAdapterData != null) {
                        walletTransactionRepeat.intervalType = spinnerAdapterData.intervalType
                        walletTransactionRepeat.interval = spinnerAdapterData.interval
                        walletTransactionRepeat.interval2 = spinnerAdapterData.interval2
                        walletTransactionRepeat.interval3 = spinnerAdapterData.interval3
                        walletTransactionList = generateWalletTransactionForRepeatMonthly(walletTransaction)
                    }
                }
                "Yearly" -> {
                    walletTransactionRepeat.repeatType = AppConstants.ScheduleRepeatType.yearly.ordinal
                    val spinnerAdapterData = getRepeatYearSpinner()
                    if (spinnerAdapterData != null) {
                        walletTransactionRepeat.intervalType = spinnerAdapterData.intervalType
                        walletTransactionRepeat.interval = spinnerAdapterData.interval
                        walletTransactionRepeat.interval2 = spinnerAdapterData.interval2
                        walletTransactionRepeat.interval3 = spinnerAdapterData.interval3
                        walletTransactionList = generateWalletTransactionForRepeatYearly(walletTransaction)
                    }
                }
            }
        }

        return walletTransactionList
    }

    /**
     * Sums the value of each checked weekly box; setDefaultButtonForWeekly decodes the same mask.
     * With no box checked, the result is 0.
     */
    private fun getWeeklyInterval(): Int {
        var interval = 0
        if (activity.findViewById<CheckBox>(R.id.sundayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.sunday.value
        }
        if (activity.findViewById<CheckBox>(R.id.mondayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.monday.value
        }
        if (activity.findViewById<CheckBox>(R.id.tuesdayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.tuesday.value
        }
        if (activity.findViewById<CheckBox>(R.id.wednesdayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.wednesday.value
        }
        if (activity.findViewById<CheckBox>(R.id.thursdayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.thursday.value
        }
        if (activity.findViewById<CheckBox>(R.id.fridayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.friday.value
        }
        if (activity.findViewById<CheckBox>(R.id.saturdayWeeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.saturday.value
        }
        return interval
    }

    private fun getBiWeeklyInterval(): Int {
        var interval = 0
        if (activity.findViewById<CheckBox>(R.id.sundayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.sunday.value
        }
        if (activity.findViewById<CheckBox>(R.id.mondayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.monday.value
        }
        if (activity.findViewById<CheckBox>(R.id.tuesdayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.tuesday.value
        }
        if (activity.findViewById<CheckBox>(R.id.wednesdayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.wednesday.value
        }
        if (activity.findViewById<CheckBox>(R.id.thursdayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.thursday.value
        }
        if (activity.findViewById<CheckBox>(R.id.fridayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.friday.value
        }
        if (activity.findViewById<CheckBox>(R.id.saturdayBiweeklyButton).isChecked) {
            interval += AppConstants.ScheduleRepeatWeekdays.saturday.value
        }
        return interval
    }

    /**
     * Returns null when the month spinner's selection is not a SpinnerAdapterData, including when
     * nothing is selected.
     */
    fun getRepeatMonthSpinner(): SpinnerAdapterData? {
        val selectedItem = activity.findViewById<Spinner>(R.id.repeatMonthSpinner).selectedItem
        if (selectedItem is SpinnerAdapterData) {
            return selectedItem
        } else {
            return null
        }
    }

    fun getRepeatYearSpinner(): SpinnerAdapterData? {
        val selectedItem = activity.findViewById<Spinner>(R.id.repeatYearlySpinner).selectedItem
        if (selectedItem is SpinnerAdapterData) {
            return selectedItem
        } else {
            return null
        }
    }

    /**
     * Clones the transaction once per day, starting the day after its date and continuing while
     * the date is not after until. For example, a transaction on the 1st with until at the end of
     * the 4th yields clones on the 2nd, 3rd and 4th. Each clone's _id is cleared so it does not
     * carry the original's id.
     */
    @Throws(CloneNotSupportedException::class)
    fun generateWalletTransactionForRepeatDaily(originalWalletTransaction: WalletTransaction): MutableList<WalletTransaction> {
        val walletTransactionList = mutableListOf<WalletTransaction>()

        val walletTransactionRepeat = originalWalletTransaction.walletTransactionRepeat
        val until = walletTransactionRepeat!!.until

        var date = CgUtils.addDaysToDate(originalWalletTransaction.dateGMT, 1)
        while (date.compareTo(until) <= 0) {
            val walletTransaction = originalWalletTransaction.clone()
            if (walletTransaction is WalletTransaction) {
                walletTransaction.dateGMT = date
                walletTransaction._id = ""
                walletTransactionList.add(walletTransaction)
            }
            date = CgUtils.addDaysToDate(date, 1)
        }

        return walletTransactionList
    }

    /**
     * Steps from the transaction date with DateDataGenerator.generateNextWeeklyDate using the
     * weekday mask, adding a clone per date until a date passes until or the generator returns
     * null.
     */
    @Throws(CloneNotSupportedException::class)
    fun generateWalletTransactionForRepeatWeekly(originalWalletTransaction: WalletTransaction): MutableList<WalletTransaction> {
        val walletTransactionList = mutableListOf<WalletTransaction>()

        val walletTransactionRepeat = originalWalletTransaction.walletTransactionRepeat
        val until = walletTransactionRepeat!!.until

        val walletTransactionRepeatLocalRef = originalWalletTransaction.walletTransactionRepeat
        if (walletTransactionRepeatLocalRef != null) {
            val date = originalWalletTransaction.dateGMT!!
            val interval = walletTransactionRepeatLocalRef.interval.toInt()
            var nextWeeklyDate: Date? = DateDataGenerator.generateNextWeeklyDate(interval, date)

            if (nextWeeklyDate != null) {
                while (nextWeeklyDate!!.compareTo(until) <= 0) {
                    val walletTransaction = originalWalletTransaction.clone()
                    if (walletTransaction is WalletTransaction) {
                        walletTransaction.dateGMT = nextWeeklyDate
                        walletTransaction._id = ""
                        walletTransactionList.add(walletTransaction)
                    }
                    nextWeeklyDate = DateDataGenerator.generateNextWeeklyDate(walletTransactionRepeatLocalRef.interval.toInt(), nextWeeklyDate)
                    if (nextWeeklyDate == null) {
                        break
                    }
                }
            }
        }

        return walletTransactionList
    }

    /**
     * Unlike the weekly case, DateDataGenerator returns the whole list of bi-weekly dates between
     * the start and until at once, and each date gets a clone.
     */
    @Throws(CloneNotSupportedException::class)
    fun generateWalletTransactionForRepeatBiWeekly(originalWalletTransaction: WalletTransaction): MutableList<WalletTransaction> {
        val walletTransactionList = mutableListOf<WalletTransaction>()

        val walletTransactionRepeat = originalWalletTransaction.walletTransactionRepeat
        val until = walletTransactionRepeat!!.until

        val walletTransactionRepeatLocalRef = originalWalletTransaction.walletTransactionRepeat
        if (walletTransactionRepeatLocalRef != null) {
            val date = originalWalletTransaction.dateGMT!!
            val tempDate = Date()
            // start one day after the original transaction
            tempDate.time = date.time + 86400000
            val interval = walletTransactionRepeatLocalRef.interval.toInt()
            // A null list produces no occurrences.
            val listOfBiWeekly: List<Date>? = DateDataGenerator.generateListOfNextBiWeeklyDate(interval, tempDate, until)

            if (listOfBiWeekly != null) {
                for (nextBiDate in listOfBiWeekly) {
                    val walletTransaction = originalWalletTransaction.clone()
                    if (walletTransaction is WalletTransaction) {
                        walletTransaction.dateGMT = nextBiDate
                        walletTransaction._id = ""
                        walletTransactionList.add(walletTransaction)
                    }
                }
            }
        }

        return walletTransactionList
    }

    /**
     * Repeats DateDataGenerator.generateNextMonthlyDate from each produced date, using the rule's
     * intervalType, interval and interval2. It stops after until or on a null result. interval3 is
     * stored on the rule but is not passed to the generator.
     */
    @Throws(CloneNotSupportedException::class)
    fun generateWalletTransactionForRepeatMonthly(originalWalletTransaction: WalletTransaction): MutableList<WalletTransaction> {
        val walletTransactionList = mutableListOf<WalletTransaction>()

        val walletTransactionRepeat = originalWalletTransaction.walletTransactionRepeat
        val until = walletTransactionRepeat!!.until

        val walletTransactionRepeatLocalRef = originalWalletTransaction.walletTransactionRepeat
        if (walletTransactionRepeatLocalRef != null) {
            val date = originalWalletTransaction.dateGMT!!
            val intervalType = walletTransactionRepeatLocalRef.intervalType.toInt()
            val interval = walletTransactionRepeatLocalRef.interval.toInt()
            val interval2 = walletTransactionRepeatLocalRef.interval2.toInt()
            var nextDate: Date? = DateDataGenerator.generateNextMonthlyDate(intervalType, interval, interval2, date)

            if (nextDate != null) {
                while (nextDate!!.compareTo(until) <= 0) {
                    val walletTransaction = originalWalletTransaction.clone()
                    if (walletTransaction is WalletTransaction) {
                        walletTransaction.dateGMT = nextDate
                        walletTransaction._id = ""
                        walletTransactionList.add(walletTransaction)
                    }
                    nextDate = DateDataGenerator.generateNextMonthlyDate(
                        walletTransactionRepeatLocalRef.intervalType.toInt(),
                        walletTransactionRepeatLocalRef.interval.toInt(),
                        walletTransactionRepeatLocalRef.interval2.toInt(), nextDate)
                    if (nextDate == null) {
                        break
                    }
                }
            }
        }

        return walletTransactionList
    }

    /**
     * Works like the monthly loop, but passes interval and interval2 to generateNextYearlyDate as
     * month and day.
     */
    @Throws(CloneNotSupportedException::class)
    fun generateWalletTransactionForRepeatYearly(originalWalletTransaction: WalletTransaction): MutableList<WalletTransaction> {
        val walletTransactionList = mutableListOf<WalletTransaction>()

        val walletTransactionRepeat = originalWalletTransaction.walletTransactionRepeat
        val until = walletTransactionRepeat!!.until

        val walletTransactionRepeatLocalRef = originalWalletTransaction.walletTransactionRepeat
        if (walletTransactionRepeatLocalRef != null) {
            val date = originalWalletTransaction.dateGMT!!
            val intervalType = walletTransactionRepeatLocalRef.intervalType.toInt()
            val month = walletTransactionRepeatLocalRef.interval.toInt()
            val day = walletTransactionRepeatLocalRef.interval2.toInt()
            var nextDate: Date? = DateDataGenerator.generateNextYearlyDate(intervalType, month, day, date)

            if (nextDate != null) {
                while (nextDate!!.compareTo(until) <= 0) {
                    val walletTransaction = originalWalletTransaction.clone()
                    if (walletTransaction is WalletTransaction) {
                        walletTransaction.dateGMT = nextDate
                        walletTransaction._id = ""
                        walletTransactionList.add(walletTransaction)
                    }
                    nextDate = DateDataGenerator.generateNextYearlyDate(
                        walletTransactionRepeatLocalRef.intervalType.toInt(),
                        walletTransactionRepeatLocalRef.interval.toInt(),
                        walletTransactionRepeatLocalRef.interval2.toInt(),
                        nextDate)
                    if (nextDate == null) {
                        break
                    }
                }
            }
        }

        return walletTransactionList
    }

    /**
     * Only this occurrence takes the form data, including a new date. The rule and the other
     * occurrences are left alone.
     */
    fun notifyPresenterOfThisOccurrenceConfirmedClick() {
        val walletTransaction = activity.walletTransaction
        getWalletTransactionUiDataAndStoreIntoWalletTransaction(walletTransaction!!)
        walletTransaction._id = dbDataSource.saveModel(walletTransaction as BaseModel)
        saveImageAttachmentIfNeeded(walletTransaction)
    }

    /**
     * The form is written into this occurrence. Each later occurrence takes every field except the
     * date, and its date is shifted by the same amount this one moved.
     */
    fun notifyPresenterOfFutureOccurrencesConfirmedClick() {
        val currentWalletTransaction = activity.walletTransaction!!
        val oldDate = currentWalletTransaction.dateGMT
        // The later occurrences are collected before the form is applied, because they are chosen
        // by comparison with this occurrence's current date.
        val (foundListOfWalletTransaction, _) = findAllFutureWalletTransaction(currentWalletTransaction)
        getWalletTransactionUiDataAndStoreIntoWalletTransaction(currentWalletTransaction)
        val newDate = currentWalletTransaction.dateGMT

        // This is the shift in milliseconds. For example, moving the time from 10:00 to 11:30
        // gives 5,400,000, and every later occurrence moves 90 minutes later on its own day.
        val difference = newDate.time - oldDate.time

        for (wt in foundListOfWalletTransaction) {
            getWalletTransactionUiDataExceptDateAndStoreIntoWalletTransaction(wt)
            wt.dateGMT.time = wt.dateGMT.time + difference
        }

        val walletTransactionId = dbDataSource.saveModel(currentWalletTransaction as BaseModel)
        dbDataSource.saveModel(foundListOfWalletTransaction)

        currentWalletTransaction._id = walletTransactionId
        saveImageAttachmentIfNeeded(currentWalletTransaction)
    }

    /**
     * Spaces are removed, then the text is parsed with the default locale's currency format, the
     * same one used to display the amount. Text that cannot be parsed is logged and read as 0.
     */
    private fun convertStringToCurrency(numberString: String): Number {
        val numberString = numberString.replace(" ", "")
        val amountUsbCurrencyFormat = NumberFormat.getCurrencyInstance()
        var number: Number = 0
        try {
            number = amountUsbCurrencyFormat.parse(numberString)
        } catch (p: Exception) {
            Log.d("test9", p.toString())
        }

        return number
    }

    /**
     * Same copy as getWalletTransactionUiDataAndStoreIntoWalletTransaction, minus dateGMT. Nothing
     * is copied unless the category position is in range and the selected item is a real category
     * rather than the pseudo-entry.
     */
    private fun getWalletTransactionUiDataExceptDateAndStoreIntoWalletTransaction(walletTransaction: WalletTransaction) {
        val categorySpinnerAdapter = activity.categorySpinnerAdapter
        if (categorySpinnerAdapter != null) {
            val categorySpinnerPosition = activity.categorySpinnerAdapterPosition
            if (categorySpinnerPosition >= 0 && categorySpinnerPosition < categorySpinnerAdapter.count) {
                val categorySelectedItem = categorySpinnerAdapter.getItem(categorySpinnerPosition)
                if (categorySelectedItem != null) {
                    if (categorySelectedItem.categoryName != NEW_CATEGORY) {
                        walletTransaction.setCategory(categorySelectedItem._id)
                        walletTransaction.setAmount(convertStringToCurrency(activity.walletAmount))
                        walletTransaction.setNotes(activity.notesText)
                        walletTransaction.tags = saveAndGetFinalTags()
                        walletTransaction.memberIds.clear()
                        walletTransaction.memberIds = getSelectedMemberIds()
                    }
                }
            }
        }
    }

    /**
     * Collects the occurrences of the same rule dated strictly after this one. A transaction
     * without a rule yields an empty list and true.
     */
    fun findAllFutureWalletTransaction(originalWalletTransaction: WalletTransaction): FutureWalletResult {
        var foundListOfWalletTransaction = mutableListOf<WalletTransaction>()
        var allWalletTransactionInList = true
        if (originalWalletTransaction.walletTransactionRepeat != null) {
            // collect the occurrences of the same repeat that come after this one
            val transactionsWithRepeat = dbDataSource.getWalletTransactionsWithRepeatFromDB(originalWalletTransaction.walletTransactionRepeat!!)
            for (wt in transactionsWithRepeat) {
                if (wt.dateGMT!! > originalWalletTransaction.dateGMT!!) {
                    foundListOfWalletTransaction.add(wt)
                }
            }
            // The flag becomes false when every other occurrence is later, meaning this one is the
            // earliest. Deleting it and all later occurrences then leaves the rule with nothing.
            if (transactionsWithRepeat.size - 1 == foundListOfWalletTransaction.size) {
                allWalletTransactionInList = false
            }
        }

        return FutureWalletResult(foundListOfWalletTransaction, allWalletTransactionInList)
    }

    /**
     * If the database holds at most one occurrence of the rule, the rule is deleted along with
     * this transaction.
     */
    fun notifyPresenterOfThisOccurrenceDeleteClick() {
        if (activity.walletTransaction!!.walletTransactionRepeat != null) {
            val occurancesFound = dbDataSource.getWalletTransactionsWithRepeatFromDB(activity.walletTransaction!!.walletTransactionRepeat!!)
            if (occurancesFound.size <= 1) {
                dbDataSource.deleteModel(activity.walletTransaction!!.walletTransactionRepeat as BaseModel)
            }
        }

        dbDataSource.deleteModel(activity.walletTransaction!! as BaseModel)
        activity.finish()
    }

    fun notifyPresenterOfFutureOccurrencesDeleteClick() {
        deleteAllFutureOccurancesIncludingRepeatObject(activity.walletTransaction!!)
        activity.finish()
    }

    /**
     * The rule is deleted only when the flag shows this is the earliest occurrence. Otherwise
     * earlier occurrences still refer to it.
     */
    private fun deleteAllFutureOccurancesIncludingRepeatObject(walletTransaction: WalletTransaction) {
        val (foundListOfWalletTransaction, allWalletTransactionInList) = findAllFutureWalletTransaction(walletTransaction)
        if (!allWalletTransactionInList) {
            val walletTransactionRepeat = activity.walletTransaction!!.walletTransactionRepeat
            if (walletTransactionRepeat != null) {
                dbDataSource.deleteModel(walletTransactionRepeat as BaseModel)
            }
        }

        dbDataSource.deleteModel(walletTransaction as BaseModel)
        dbDataSource.deleteModel(foundListOfWalletTransaction)
    }

    /**
     * Saves the form as a new entry, then closes the activity.
     */
    @Throws(CloneNotSupportedException::class)
    private fun submitNewEntry() {
        processNewSubmission()
        activity.finish()
    }

    /**
     * With repeat off, any rule link is cleared and only the transaction is saved. Otherwise a
     * rule is created or reused, the form's repeat settings are written into it, occurrences are
     * generated, and the transaction, the rule and the occurrences are saved in that order.
     */
    @Throws(CloneNotSupportedException::class)
    private fun processNewSubmission() {
        val walletTransaction = activity.walletTransaction
        getWalletTransactionUiDataAndStoreIntoWalletTransaction(walletTransaction!!)

        val selectedItem = activity.findViewById<Spinner>(R.id.repeatSpinner).selectedItem
        if (selectedItem is String && selectedItem == "Off") {
            walletTransaction.walletTransactionRepeat = null
            walletTransaction.transactionRepeat = ""
            val newTransactionId = dbDataSource.saveModel(walletTransaction as BaseModel)
            walletTransaction._id = newTransactionId
        } else {
            // The rule is saved first so its id is in transactionRepeat before the occurrences are
            // cloned. It is saved again on the next lines once the form's type and intervals have
            // been written into it.
            val walletTransactionRepeat = generateAndSaveNewWalletTransactionRepeatObject(walletTransaction)
            val walletTransactionList = getNewWalletTransactionRepeatUiDataAndStoreIntoWalletTransaction(walletTransaction)

            val newTransactionId = dbDataSource.saveModel(walletTransaction as BaseModel)
            dbDataSource.saveModel(walletTransactionRepeat as BaseModel)
            dbDataSource.saveModel(walletTransactionList as List<BaseModel>)

            walletTransaction._id = newTransactionId
        }

        saveImageAttachmentIfNeeded(walletTransaction)
    }

    /**
     * Reuses an attached rule. Otherwise it creates and saves an empty one and links both the
     * object and its returned id to the transaction.
     */
    fun generateAndSaveNewWalletTransactionRepeatObject(walletTransaction: WalletTransaction): WalletTransactionRepeat {
        if (walletTransaction.walletTransactionRepeat == null) {
            val newWalletTransactionRepeat = dbDataSource.createNewWalletTransactionRepeat()
            val newTransactionRepeatId = dbDataSource.saveModel(newWalletTransactionRepeat as BaseModel)
            walletTransaction.walletTransactionRepeat = newWalletTransactionRepeat
            walletTransaction.transactionRepeat = newTransactionRepeatId
        }
        return walletTransaction.walletTransactionRepeat!!
    }

    /**
     * Copies amount, notes, merged date and time, category, tags and members from the form.
     * Nothing is copied unless the category position is in range and the selected item is a real
     * category rather than the pseudo-entry.
     */
    private fun getWalletTransactionUiDataAndStoreIntoWalletTransaction(transaction: WalletTransaction) {
        val categorySpinnerAdapter = activity.categorySpinnerAdapter
        if (categorySpinnerAdapter != null) {
            val categorySpinnerPosition = activity.categorySpinnerAdapterPosition
            if (categorySpinnerPosition >= 0 && categorySpinnerPosition < categorySpinnerAdapter.count) {
                val categorySelectedItem = categorySpinnerAdapter.getItem(categorySpinnerPosition)
                if (categorySelectedItem != null) {
                    if (categorySelectedItem.categoryName != NEW_CATEGORY) {
                        transaction.setAmount(convertStringToCurrency(activity.walletAmount))
                        transaction.setNotes(activity.notesText)
                        val dateTime = calculateDateGMT()
                        transaction.setDateGMT(dateTime)
                        transaction.setCategory(categorySelectedItem._id)
                        transaction.tags = saveAndGetFinalTags()
                        transaction.memberIds.clear()
                        transaction.memberIds = getSelectedMemberIds()
                    }
                }
            }
        }
    }

    /**
     * The day comes from the date field's tag and the time of day from the time field's tag. If
     * either tag is missing, the current moment is used instead.
     */
    fun calculateDateGMT(): Date {
        var date: Date? = null
        var time: Date? = null
        val dateEditText = activity.dateEditTextDate
        val timeEditText = activity.timeEditTextDate

        if (dateEditText != null && timeEditText != null) {
            date = dateEditText
            time = timeEditText
        } else {
            return Date()
        }

        return DateUtility.mergeDateAndTime(date, time)
    }

    /**
     * Turns the chips into stored tag ids. A chip with a null _id whose name is not stored yet is
     * saved as a new tag. One with a null _id whose name already exists reuses the stored tag's
     * id. One that already has an _id gets a new lastUsedDate and is saved again.
     */
    private fun saveAndGetFinalTags(): MutableList<String> {
        val allStoredTagsMap = dbDataSource.allTagTokensMapByName
        val tagList = activity.tagRecyclerAdapter?.list
        val finalTagList = mutableListOf<String>()
        if (tagList != null) {
            for (tag in tagList) {
                if (tag._id == null && allStoredTagsMap!!.containsKey(tag.tagName) == false) {
                    tag.lastUsedDate = Date()
                    val tagId = dbDataSource.saveModel(tag as BaseModel)
                    finalTagList.add(tagId)
                }
                if (tag._id == null && allStoredTagsMap!!.containsKey(tag.tagName)) {
                    allStoredTagsMap[tag.tagName]?._id?.let { finalTagList.add(it) }
                }
                if (tag._id != null) {
                    tag.lastUsedDate = Date()
                    val tagId = dbDataSource.saveModel(tag as BaseModel)
                    finalTagList.add(tagId)
                }
            }
        }

        return finalTagList
    }

    /**
     * Returns the ids of members marked isIncluded in the adapter's list, in list order. An empty
     * list means no member is attached.
     */
    fun getSelectedMemberIds(): MutableList<String> {
        val memberIds = mutableListOf<String>()

        val memberList = activity.horizontalDetailRecyclerAdapter.familyMemberList
        for (member in memberList) {
            if (member.isIncluded) {
                val id = member._id
                memberIds.add(id)
            }
        }

        return memberIds
    }

    /**
     * Runs only when the receipt view changed. An old attachment is deleted first. A new URI is
     * then rotated, rescaled if needed and attached. A cleared image with no URI therefore only
     * removes the old attachment.
     */
    private fun saveImageAttachmentIfNeeded(transaction: WalletTransaction) {
        if (activity.walletReceiptImageViewChangedBoolean) {
            if (transaction.receiptImageName != null) {
                dbDataSource.deleteWalletTransactionAttachment(transaction)
                dbDataSource.saveModel(transaction as BaseModel)
            }

            val uri = activity.walletReceiptImageViewUri
            if (uri != null) {
                var bitmap = PhotoMgr.rotateImage(activity.applicationContext, uri)
                if (bitmap != null) {
                    bitmap = DateDataGenerator.rescaleBitmapIfNeeded(activity, bitmap)
                    dbDataSource.saveAttachmentForWalletTransaction(transaction, bitmap)
                    dbDataSource.saveModel(transaction as BaseModel)
                }
            }
        }
    }

    /**
     * A null or empty repeat id marks a transaction that never had a repeat.
     */
    fun wasPreviouslySingle(): Boolean {
        return activity.walletTransaction!!.transactionRepeat.isNullOrEmpty()
    }

    /**
     * fromAddButtonActivity was read from the intent during setup, and the activity decides from
     * it how to show its dialog.
     */
    fun notifyPresenterOfRootLayoutDrawn() {
        val fromAddButtonActivity = activity.fromAddButtonActivity

        activity.notifyViewToDisplayDialog(fromAddButtonActivity)
    }

    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
        focusedView.requestFocus()
    }

    /**
     * Hides the keyboard for the edited field before moving focus to the given view.
     */
    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedTextInputEditText, focusedView: View) {
        activity.hideKeyboard(editText)
        focusedView.requestFocus()
    }

    /**
     * Opens member editing. On return, notifyPresenterOfOnResume reads
     * newlyCompletedFamilyMemberId to include that member.
     */
    fun notifyPresenterOfProfileCompletionClick(familyMember: FamilyMember) {
        activity.startEditMemberActivity(familyMember)
    }

    /**
     * Rebuilds the member list from the database on every resume, so a profile completed elsewhere
     * shows up. The completed id is cleared afterwards, so it counts only once.
     */
    fun notifyPresenterOfOnResume() {
        val newlyCompletedId = activity.newlyCompletedFamilyMemberId
        val newList = initFamilyMemberData(activity.walletTransaction!!, newlyCompletedId)
        // Selections already made on this screen carry over to the rebuilt list.
        DateDataGenerator.carryOverFamilyMemberSelection(shownFamilyMemberList, newList, newlyCompletedId)
        shownFamilyMemberList = newList
        activity.newlyCompletedFamilyMemberId = ""
        activity.setFamilyMemberAdapter(newList)
    }

    /**
     * The first list holds the occurrences dated after the given one. The flag is false when those
     * are all the other occurrences of the rule. Callers unpack both values by destructuring.
     */
    data class FutureWalletResult(val foundListOfWalletTransaction: List<WalletTransaction>, val allWalletTransactionInList: Boolean)
}
