/*
 * Presenter for the journal entry detail screen: it reads the Journal passed in the launching
 * intent, fills the activity's views, and turns the activity's click, picker and photo callbacks
 * into view updates or storage calls. The selected date travels as the tag of the date text view,
 * which populateEntryData sets first and the date and time picker handlers read and rewrite, so
 * those handlers need that tag to hold a Date. Saving writes the journal through DBDataSource,
 * then its image attachment, then closes the activity. Removal deletes the attachment before the
 * model.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.galbetra.familyorganizer.Activities.JournalDetailActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.BaseModel
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.SLUtils
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getHour
import com.galbetra.familyorganizer.getMinutes
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.Random

/**
 * Holds a strong reference to its activity; only the asynchronous attachment load uses a weak
 * reference.
 */
class JournalDetailPresenter(private val journalDialogActivity: JournalDetailActivity) {

    /**
     * Both data sources are obtained with the application context, not the activity.
     */
    private val localDataSource = LocalDataSource.getInstance(journalDialogActivity.applicationContext)
    private val dbDataSource = DBDataSource.getInstance(journalDialogActivity.applicationContext)
    /**
     * Option labels for the delete bottom sheet, currently one entry built from a string resource.
     */
    var bottomSheetArray: Array<String> = arrayOf(journalDialogActivity.getString(R.string.todo_remove_text))


    /**
     * Nothing is populated when the intent carries no Journal.
     */
    fun notifyOnCreate() {
        val parcelable = journalDialogActivity.intent.getParcelableExtra<Journal>(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA)
        if (parcelable != null) {

            journalDialogActivity.fromAddButtonActivity = journalDialogActivity.intent.getBooleanExtra("FROM_ADD_BUTTON_ACTIVITY", false)
            // An empty _id marks a journal that has never been saved.
            journalDialogActivity.isNew = parcelable._id == ""
            populateEntryData(parcelable)
        }
    }

    /**
     * Also sets the date text view's tag to the journal's dateGMT through setDetailDateText, and
     * the picker handlers later read that tag.
     */
    fun populateEntryData(journal: Journal) {
        journalDialogActivity.journal = journal
        // Empty content leaves the edit text as it is.
        if (journal.journalContent != "") {
            journalDialogActivity.setDetailEditText(journal.journalContent)
        }

        // An unsaved journal has nothing to delete, so the trash control is hidden.
        if (journal._id == "") (journalDialogActivity.findViewById(R.id.trashContainer)  as RelativeLayout).visibility = View.GONE

        journalDialogActivity.setDetailDateText(DateUtility.journalDetailDate(journal.dateGMT), journal.dateGMT)


        // Non-zero stored dimensions are the sign that an attachment was saved earlier.
        if (journal.imageHeight.toInt() != 0 && journal.imageWidth.toInt() != 0 ) {
            // The callback may arrive after the activity is gone; the weak reference lets the
            // activity be collected, and the update is then skipped.
            val weakActivity = WeakReference(journalDialogActivity)
            dbDataSource.getJournalAttachment(journal, object : BitmapLoadListener {
                override fun onCompleted(bitmap: Bitmap?) {
                    weakActivity.get()?.let { activity ->
                        activity.runOnUiThread {
                            activity.setInitialJournalDialogImageView(bitmap)
                        }}
                }
                override fun onFailure(message: String?) {}})
        }
    }

    fun notifyPresenterOfDueDateEditTextClick() {
        // Fails with a cast error if the tag is not a Date.
        val date: Date = journalDialogActivity.findViewById<TextView>(R.id.journalDialogDateTextView).tag as Date
        val calendarForDate = date.getCalendarInstance()
        val year = calendarForDate.getYear()
        val month = calendarForDate.getMonth()
        val day = calendarForDate.getDay()

        journalDialogActivity.openDatePickerDialog(year, month, day)
    }

    /**
     * Keeps the time of day from the current tag and swaps in the picked date: a tag at 14:30:05
     * and a picked day give that day at 14:30:05.
     */
    fun notifyPresenterOfDatePickerResult(year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        val date: Date = journalDialogActivity.findViewById<TextView>(R.id.journalDialogDateTextView).getTag() as Date
        calendar.set(year, month, day, date.hours, date.minutes, date.seconds)
        val time = calendar.time
        journalDialogActivity.setDetailDateText(DateUtility.journalDetailDate(time), time)
        // Opens the time picker right after, so choosing a date leads straight into choosing a
        // time.
        journalDialogActivity.openTimePickerDialog(calendar.getHour(), calendar.getMinutes())
    }

    /**
     * Keeps the tag's date and replaces the time; seconds and milliseconds become 0, so picking
     * 9:05 gives exactly 09:05:00.000 on that day.
     */
    fun notifyPresenterOfTimePickerResult(hour: Int, minute: Int) {
        val calendar = Calendar.getInstance()
        val date: Date = journalDialogActivity.findViewById<TextView>(R.id.journalDialogDateTextView).getTag() as Date
        val calendarForDate = date.getCalendarInstance()
        val year = calendarForDate.getYear()
        val month = calendarForDate.getMonth()
        val day = calendarForDate.getDay()
        calendar.set(year, month, day, hour, minute, 0)
        calendar[Calendar.MILLISECOND] = 0
        val time = calendar.time
        journalDialogActivity.setDetailDateText(DateUtility.journalDetailDate(time), time)
    }

    fun notifyPresenterOfImageClick() {
        journalDialogActivity.displayImageOptionsWithDeleteOption()
    }

    fun notifyPresenterOfCameraIVButtonClick() {
        journalDialogActivity.displayImageOptions()
    }

    fun notifyPresenterOfTakePhoto() {

        // Without camera permission only the request is made; the user has to tap again after
        // granting it.
        if (!PermissionManager.checkCameraPermission(journalDialogActivity.applicationContext)) {
            PermissionManager.requestCameraPermission(journalDialogActivity as Activity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        } else {
            val uri = PhotoMgr.takePictureWithCamera(journalDialogActivity as Activity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
            // The URI is kept on the activity so the photo can be found when the camera result
            // comes back.
            journalDialogActivity.tempPhotoUri = uri
        }
    }

    fun notifyPresenterOfChooseFromLibrary() {

        // Same pattern as the camera: request permission first, otherwise open the gallery.
        if (!PermissionManager.checkReadDataPermission(journalDialogActivity.applicationContext)) {
            PermissionManager.requestReadDataPermission(journalDialogActivity as Activity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        } else {
            PhotoMgr.selectPhotoFromGallery(journalDialogActivity as Context, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }

    fun notifyPresenterOfPhotoReceived(imageUri: Uri?) {
        // rotateImage yields the bitmap for the URI; when it or the URI is null the view is left
        // unchanged.
        var returnedBitmap = PhotoMgr.rotateImage(journalDialogActivity.applicationContext, imageUri)
        if(returnedBitmap != null && imageUri != null) {
            journalDialogActivity.setJournalDialogImageViewAndTag(returnedBitmap, imageUri) }
    }

    /**
     * A journal with no text after trimming and no image is rejected with an error dialog, and
     * nothing is saved.
     */
    fun notifyPresenterOfPosButtonTap() {
        var journal = journalDialogActivity.journal
        val editTextText = journalDialogActivity.findViewById<ExtendedEditText>(R.id.journalDialogEditText).text.toString().trim()

        if (editTextText == "" && !currentContainsAnImage()) {
            journalDialogActivity.showNameErrorDialog()
        } else {
            journal?.setJournalContent(editTextText)
            // With no Date tag the journal keeps its existing dateGMT.
            if (journalDialogActivity.findViewById<TextView>(R.id.journalDialogDateTextView).tag != null) {
                journal?.dateGMT = (journalDialogActivity.findViewById<TextView>(R.id.journalDialogDateTextView).tag as Date)
            }
            // saveModel returns the id, which is written back so a new journal has its id before
            // the attachment is handled.
            journalDialogActivity.journal._id = dbDataSource.saveModel(journalDialogActivity.journal as BaseModel)
            saveImageAttachmentIfNeeded(journal)
            // Uses the fromAddButtonActivity and isNew flags set in notifyOnCreate.
            SLUtils.storeIdForMainActivityAnimationIfNeeded(journalDialogActivity.journal as BaseModel, journalDialogActivity.fromAddButtonActivity, journalDialogActivity.isNew)
            journalDialogActivity.finish()
        }
    }

    /**
     * True for a newly chosen image URI, or for a stored image that has not been replaced or
     * cleared; a stored photo the user deleted (changed flag set, no URI) gives false.
     */
    fun currentContainsAnImage(): Boolean {
        var differentImageSelectedBoolean = journalDialogActivity.getJournalDialogImageViewChangedBoolean()
        return when {
            journalDialogActivity.getJournalDialogImageViewUri() != null -> true
            (journalDialogActivity.journal.imageHeight.toInt() != 0 && !differentImageSelectedBoolean) -> true
            else -> return false
        }
    }

    /**
     * Does nothing unless the image view was changed since loading.
     */
    private fun saveImageAttachmentIfNeeded(journal: Journal) {
        if (journalDialogActivity.getJournalDialogImageViewChangedBoolean()) {
            // The old attachment is deleted and the model saved before any new image is written.
            if (journal.journalImageName != null) {
                dbDataSource.deleteJournalAttachment(journal)
                dbDataSource.saveModel(journal as BaseModel)
            }
            // Dimensions are reset first, so they stay 0 if no new image is chosen or it fails to
            // load.
            journal.imageWidth = 0
            journal.imageHeight = 0
            journal.randomPercentX = 0

            val selectedImageUri = journalDialogActivity.getJournalDialogImageViewUri()
            if (selectedImageUri != null) {
                val photoData = PhotoMgr.rotateImage(journalDialogActivity.applicationContext, selectedImageUri)
                // The bitmap is rescaled if needed before its size is recorded.
                val rescaledImage = photoData?.let { DateDataGenerator.rescaleBitmapIfNeeded(journalDialogActivity as Activity, it) }
                rescaledImage?.let {
                    journal.imageWidth = it.width
                    journal.imageHeight = it.height
                    // A random value from 0 to 99 is stored with the image.
                    journal.randomPercentX =  Random().nextInt(100)
                    dbDataSource.saveAttachmentForJournal(journal, it)
                    // The changed flag is cleared only once a new attachment has been saved.
                    journalDialogActivity.setJournalDialogImageViewChangedBoolean(false)}
            }
            // A removed photo with no replacement is saved with the zeroed dimensions too.
            dbDataSource.saveModel((journal as BaseModel))
        }
    }

    /**
     * Deletes the attachment first, then the journal record; the activity is not finished here.
     */
    fun notifyPresenterOfRemoveBottomSheetClick() {
        val journal = journalDialogActivity.journal
        dbDataSource.deleteJournalAttachment(journal)
        dbDataSource.deleteModel(journal as BaseModel )
    }

    fun notifyPresenterOfTrashButtonClick() {
        journalDialogActivity.showDeleteBottomSheet()
    }

    fun notifyPresenterOfDeletePhoto() {
        journalDialogActivity.clearJournalDialogImageViewAndBitmapTagAndUriTag()
    }

    /**
     * Moves focus to the inner layout before the dialog is displayed, with the flag telling the
     * view how it was opened.
     */
    fun notifyPresenterOfRootLayoutDrawn() {
        journalDialogActivity.findViewById<RelativeLayout>(R.id.innerJournalDetailLayout).requestFocus()
        val fromAddButtonActivity = journalDialogActivity.fromAddButtonActivity
        journalDialogActivity.notifyViewToDisplayDialog(fromAddButtonActivity)
    }

    /**
     * editText is not used; back only moves focus to focusedView.
     */
    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedEditText, focusedView: View) {
        focusedView.requestFocus()
    }

    /**
     * Hides the keyboard before moving focus away from the edit text.
     */
    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedEditText, focusedView: View) {
        journalDialogActivity.hideKeyboard(editText)
        focusedView.requestFocus()
    }
}
