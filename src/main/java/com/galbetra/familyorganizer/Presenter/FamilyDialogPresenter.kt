/*
 * Backs the dialog that creates or edits one family member, sitting between the
 * FamilyDialogActivity views and DBDataSource. At start it reads launch extras from the activity's
 * intent to fill the form and loads the stored picture in the background. On submit it validates
 * the fields, then writes the member and any new picture before finishing with a result. A new
 * picture goes through a photo pipeline: a permission check, then camera or gallery through
 * PhotoMgr, then crop, rotate and display. The activity's familyMember object and the tags on the
 * picture and birthday views are the state every path reads and writes.
 */
package com.galbetra.familyorganizer.Presenter

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.core.graphics.drawable.RoundedBitmapDrawable

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.galbetra.familyorganizer.Activities.FamilyDialogActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Auth.AuthSource
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import com.galbetra.familyorganizer.utils.DateDataGenerator
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExtendedAutoCompleteTextView
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

class FamilyDialogPresenter(familyDialogActivity: FamilyDialogActivity) {

    /**
     * All view reads and writes go through this strongly held activity. Only the background image
     * callback below switches to a weak reference.
     */
    internal var familyDialogActivity: FamilyDialogActivity
    val list = arrayOf("Take Photo", "Choose from Library")
    val defaultRoleArray = arrayOf("Mom", "Dad", "Son", "Daughter", "Grandma", "Grandpa", "Nanny", "Uncle", "Aunt", "Cousin", "Nephew", "Niece", "Stepmom", "Stepdad", "Pet")
    /**
     * A one-entry array holding a localized string resource, built in init because getString needs
     * the activity.
     */
    var bottomSheetArray: Array<String>
    /**
     * Fetched with the application context, so the shared instance is not bound to this activity's
     * lifetime.
     */
    val dbDataSource: DBDataSource
    val authSource : AuthSource

    init {
        this.familyDialogActivity = familyDialogActivity
        bottomSheetArray = arrayOf(familyDialogActivity.getString(R.string.todo_remove_text))
        dbDataSource = DBDataSource.getInstance(this.familyDialogActivity.applicationContext)
        this.familyDialogActivity = familyDialogActivity
        authSource = AuthSource.getInstance()
    }

    fun notifyOnCreateComplete() {
        // The form is filled only when a FamilyMember parcelable arrives under "family_member".
        // Without it, the back-button flag and every field keep their layout defaults.
        val familyMember = familyDialogActivity.intent.getParcelableExtra<FamilyMember>("family_member")
        if (familyMember != null) {
            familyDialogActivity.familyMember = familyMember
            familyDialogActivity.setBackButtonDisabled(familyDialogActivity.intent.getBooleanExtra("DISABLED_BACK_BUTTON", false))
            setFamilyMemberUiData(familyMember)
        }
    }

    fun setFamilyMemberUiData(familyMember: FamilyMember) {
        // Each extra has a default: a missing eventtype or color_id reads as 0, and the boolean
        // flags read as false.
        val eventType = familyDialogActivity.intent.getIntExtra("eventtype", 0)
        val onlySubmit = familyDialogActivity.intent.getBooleanExtra("ONLY_SUBMIT", false)
        val colorId = familyDialogActivity.intent.getIntExtra("color_id", 0)
        val hideRemove = familyDialogActivity.intent.getBooleanExtra("hide_remove_button_boolean", false)

        // A colorId of 0 is treated as no color given, so the submit button keeps its own styling.
        if (colorId != 0) {
            familyDialogActivity.setSubmitColor(colorId)
        }
        if (onlySubmit) {
            removeCancelButton()
        }

        // Clears the picture first so the view shows an empty state while the stored attachment
        // loads.
        familyDialogActivity.setDialogProfilePicture(null, false)
        // The load completes asynchronously and may finish after the activity is gone. The weak
        // reference lets it be collected, and a null from get() skips the update. runOnUiThread
        // posts the view change to the main thread in case the listener fires elsewhere.
        val weakActivity = WeakReference<FamilyDialogActivity>(familyDialogActivity)

        dbDataSource.getFamilyMemberAttachment(familyMember, object : BitmapLoadListener {
            override fun onCompleted(bitmap: Bitmap?) {
                val activity = weakActivity.get()

                activity?.runOnUiThread {
                    activity.setDialogProfilePicture(bitmap, false)
                }
            }

            // On failure nothing happens, so the cleared picture from above stays in place.
            override fun onFailure(message: String?) {

            }

        })

        if(familyMember.birthday != null) {
            // Passes both the Date and its display string. getBirthday later reads the Date back
            // from the birthday field's tag, not from the text.
            familyDialogActivity.setBirthdayDate(familyMember.birthday!!, DateUtility.eventLongDateString(familyMember.birthday!!))
            familyDialogActivity.setDialogName(familyMember.memberName)
        } else {
            familyDialogActivity.setDialogName("")
        }

        // Only stored values 0 and 1 map to a spinner entry. Null, -1 or any other value leaves
        // the spinner at its default.
        if (familyMember.isBoy == 0 || familyMember.isBoy == 1) {
            val position = findGenderPosition(familyMember.isBoy!!.toInt())
            if (position != -1) {
                familyDialogActivity.findViewById<Spinner>(R.id.genderSpinner).setSelection(position)
            }
        }

        // An empty role gets the hint variant with an example; a filled role gets the plain hint.
        if(familyMember.memberRole == "") {
            familyDialogActivity.findViewById<TextInputLayout>(R.id.familyDialogRoleLayout).setHint(familyDialogActivity.getString(R.string.role_hint_with_example))
        } else {
            familyDialogActivity.findViewById<TextInputLayout>(R.id.familyDialogRoleLayout).setHint(familyDialogActivity.getString(R.string.role_hint))
        }
        familyDialogActivity.setDialogRole(familyMember.memberRole)
        familyDialogActivity.setDialogEmail(familyMember.email)

        if(hideRemove) {
            familyDialogActivity.hideDeleteButton()
        } else {
            familyDialogActivity.showDeleteButton()
        }

        // An eventtype matching neither constant leaves setNew uncalled, keeping whatever state
        // the activity already has.
        if (eventType == AppConstants.EventType.editEvent.value) {
            familyDialogActivity.setNew(false)
        } else if (eventType == AppConstants.EventType.newEvent.value) {
            familyDialogActivity.setNew(true)
        }
    }

    /**
     * Maps 0 to "Female" and 1 to "Male" by adapter label. ArrayAdapter.getPosition returns -1
     * when the label is absent, and the caller checks for that.
     */
    private fun findGenderPosition(genderId: Int): Int{
        var position: Int
        when (genderId) {
            0 -> position  = familyDialogActivity.genderSpinnerAdapter.getPosition("Female")
            1 -> position  = familyDialogActivity.genderSpinnerAdapter.getPosition("Male")
            else -> position = -1
        }

        return position
    }

    /**
     * With cancel hidden, the positive button keeps its width and height but gets layout weight 2f
     * and a rounded-bottom background.
     */
    private fun removeCancelButton() {
        familyDialogActivity.setCancelVisibility(View.GONE)

        val params = LinearLayout.LayoutParams(
                familyDialogActivity.findViewById<ImageButton>(R.id.positiveButton).layoutParams.width,
                familyDialogActivity.findViewById<ImageButton>(R.id.positiveButton).layoutParams.height, 2f)

        familyDialogActivity.findViewById<ImageButton>(R.id.positiveButton).layoutParams = params
        familyDialogActivity.findViewById<ImageButton>(R.id.positiveButton).background = familyDialogActivity.getDrawable(R.drawable.rounded_button_bottom)

    }

    fun notifyPresenterOfTakePhotoClick() {
        // Without camera permission this only requests it and does not open the camera. With
        // permission, PhotoMgr starts capture and the returned temp file is stored on the activity
        // for the later result.
        val hasCameraPermission = PermissionManager.checkCameraPermission(familyDialogActivity)
        if (!hasCameraPermission) {
            PermissionManager.requestCameraPermission(familyDialogActivity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        } else {
            val tempPhotoFile = PhotoMgr.takePictureWithCamera(familyDialogActivity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
            familyDialogActivity.setTempPhotoUri(tempPhotoFile)
        }
    }

    fun notifyPresenterOfChooseFromLibraryClick() {
        // Follows the same pattern as the camera path: ask for read permission first, and open the
        // gallery only once it is already granted.
        val hasReadDataPermission = PermissionManager.checkReadDataPermission(familyDialogActivity)
        if (!hasReadDataPermission) {
            PermissionManager.requestReadDataPermission(familyDialogActivity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        } else {
            PhotoMgr.selectPhotoFromGallery(familyDialogActivity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }

    fun notifyPresenterOfProfileImageButtonClick() {
        familyDialogActivity.showProfileImageBottomSheet()
    }

    fun notifyPresenterOfPositiveButtonClick() {
        // A true result means an error dialog is already showing, so nothing is saved and the
        // dialog stays open.
        if (checkForErrorsAndDisplayErrorMessageIfNeeded()) {
            return
        }
        // After all checks of fields passed, save data.
        val familyMemberName = familyDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.familyDialogNameEditText).text.toString()
        val birthday = familyDialogActivity.getBirthdayDate()
        // Parses the same text validation accepted, so by this point isBoy is always 0 or 1.
        var gender = familyDialogActivity.findViewById<TextInputEditText>(R.id.genderEditText).text.toString()
        var isBoy = 0
        when (gender) {
            "Female" -> isBoy = 0
            "Male" -> isBoy = 1
            else -> isBoy = -1
        }
        val role = familyDialogActivity.findViewById<ExtendedAutoCompleteTextView>(R.id.familyDialogRoleEditText).text.toString()
        val email = familyDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.familyDialogEmailEditText).text.toString()
        // Computed before the member is mutated, so it reads the ordering held before this save.
        val nextMemberOrderNumber = getMemberOrderingNumber()

        val familyMember = familyDialogActivity.familyMember
        familyMember.birthday = birthday
        familyMember.memberName = familyMemberName
        familyMember.ordering = nextMemberOrderNumber
        familyMember.isBoy = isBoy
        familyMember.memberRole = role
        familyMember.email = email

        //save current family member
        val savedMemberId = dbDataSource.saveModel(familyMember)
        // Runs only when the picture view's tag marks a newly chosen image. The member is saved a
        // second time after the attachment is written, so any change saveProfileImage makes to it
        // is also stored.
        if (familyDialogActivity.findViewById<ImageView>(R.id.dialogProfilePictureImageView).tag == FamilyDialogActivity.CUSTOM_IMAGE_CHANGED) {
            saveProfileImage(familyMember)
            dbDataSource.saveModel(familyMember)
        }
        val intent = Intent()
        // The caller receives the id that saveModel returned for the first save, along with
        // RESULT_OK.
        intent.putExtra(FamilyDialogActivity.RETURN_SELECTED_MEMBER_ID, savedMemberId)
        familyDialogActivity.completeActivity(Activity.RESULT_OK, intent)
    }

    /**
     * An ordering of 0 marks a member with no place yet, who goes after the current maximum. For
     * example, existing orderings 1, 4 and 2 give 5, and an empty list gives 1. Any nonzero
     * ordering is kept as is. Each ordering is unwrapped with !!, so a null throws.
     */
    private fun getMemberOrderingNumber(): Int {
        var nextMemberOrderNumber = 0
        val familyMember = familyDialogActivity.familyMember
        if (familyMember.ordering!!.toInt() == 0) {
            val familyMembers = dbDataSource.getAllfamilyMembersWithoutBitmapInList()
            for (fm in familyMembers) {
                if (fm.ordering!!.toInt() > nextMemberOrderNumber) {
                    nextMemberOrderNumber = fm.ordering!!.toInt()
                }
            }
            nextMemberOrderNumber++
        } else {
            nextMemberOrderNumber = familyMember.ordering!!.toInt()
        }
        return nextMemberOrderNumber
    }

    fun saveProfileImage(familyMember: FamilyMember) {
        // A member with a stored image name has the old attachment deleted and is saved before the
        // new one is written.
        if(familyMember.profileImageName != null) {
            dbDataSource.deleteFamilyMemberAttachment(familyMember)
            dbDataSource.saveModel(familyMember)
        }

        // Expects the picture view to hold a RoundedBitmapDrawable; the cast throws if it holds
        // any other drawable.
        val drawable = familyDialogActivity.findViewById<ImageView>(R.id.dialogProfilePictureImageView).drawable as RoundedBitmapDrawable
        val profileImageBitmap = drawable.bitmap

        if(profileImageBitmap != null) {
            // The bitmap is rescaled through DateDataGenerator.rescaleBitmapIfNeeded before
            // storage, whatever size the crop produced.
            val rescaledProfileImage = DateDataGenerator.rescaleBitmapIfNeeded(familyDialogActivity, profileImageBitmap)
            dbDataSource.saveAttachmentForFamilyMember(familyMember, rescaledProfileImage)
        }
    }

    /**
     * Fields are checked in a fixed order: picture, name, birthday, gender, role. Only the first
     * failure gets a dialog. For example, with an empty name and no birthday, only the name error
     * appears.
     */
    fun checkForErrorsAndDisplayErrorMessageIfNeeded(): Boolean {
        val profileImageTag = familyDialogActivity.findViewById<ImageView>(R.id.dialogProfilePictureImageView).tag
        val memberName = familyDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.familyDialogNameEditText).text.toString()
        val birthday = getBirthday()
        val gender = familyDialogActivity.findViewById<TextInputEditText>(R.id.genderEditText).text.toString()
        var isBoy = 0
        when (gender) {
            "Female" -> isBoy = 0
            "Male" -> isBoy = 1
            else -> isBoy = -1
        }
        // Uses a safe call because the auto-complete field's text may be null; isNullOrEmpty below
        // covers both cases.
        val role = familyDialogActivity.findViewById<ExtendedAutoCompleteTextView>(R.id.familyDialogRoleEditText).text?.toString()
        when {
            // A picture is required, so a null tag counts as missing just like the DEFAULT_IMAGE
            // tag.
            profileImageTag == null || profileImageTag == FamilyDialogActivity.DEFAULT_IMAGE -> {
                val title = familyDialogActivity.getString(R.string.profile_error_title)
                val message = familyDialogActivity.getString(R.string.profile_error_message)
                familyDialogActivity.displayErrorDialog(title, message)
                return true
            }
            memberName.isNullOrEmpty() -> {
                val title = familyDialogActivity.getString(R.string.name_error_title)
                val message = familyDialogActivity.getString(R.string.name_error_message)
                familyDialogActivity.displayErrorDialog(title, message)
                return true
            }
            birthday == null -> {
                val title = familyDialogActivity.getString(R.string.dob_error_title)
                val message = familyDialogActivity.getString(R.string.dob_error_message)
                familyDialogActivity.displayErrorDialog(title, message)
                return true
            }
            isBoy == -1 -> {
                val title = familyDialogActivity.getString(R.string.gender_error_title)
                val message = familyDialogActivity.getString(R.string.gender_error_message)
                familyDialogActivity.displayErrorDialog(title, message)
                return true
            }
            role.isNullOrEmpty() -> {
                val title = familyDialogActivity.getString(R.string.role_error_title)
                val message = familyDialogActivity.getString(R.string.role_error_message)
                familyDialogActivity.displayErrorDialog(title, message)
                return true
            }
        }
        return false
    }

    fun notifyPresenterOfCancelButtonClick() {
        // Finishes with RESULT_CANCELED and an empty intent, so no member id is returned.
        val intent = Intent()
        familyDialogActivity.completeActivity(Activity.RESULT_CANCELED, intent)
    }

    fun notifyPresenterOfRemoveButtonClick() {
        // Only opens the confirmation sheet with the typed name. The actual deletion waits for
        // notifyPresenterOfRemoveBottomSheetClick.
        val name = familyDialogActivity.findViewById<ExtendedTextInputEditText>(R.id.familyDialogNameEditText).text.toString()
        familyDialogActivity.showDeleteBottomSheet(name)

    }

    fun notifyPresenterOfPhotoReceived(uri: Uri?) {
        // A null Uri is ignored and no crop is started.
        if (uri != null) {
            familyDialogActivity.startActivityForCrop(uri)
        }
    }

    fun notifyPresenterOfPhotoCropped(croppedImageUri: Uri?) {
        // A null result from rotateImage leaves the current picture unchanged, but the cropped Uri
        // is cleared either way.
        var correctOrientationBitmap = PhotoMgr.rotateImage(familyDialogActivity, croppedImageUri)

        if (correctOrientationBitmap != null) {
            // Elvis binds tighter than ==, so missing extras compare as 0 against the edit value.
            // Only edit events rescale here; new members are rescaled when saveProfileImage runs.
            val isEditEvent = familyDialogActivity.intent.extras?.getInt("eventtype", 0) ?: 0 == AppConstants.EventType.editEvent.value
            correctOrientationBitmap = if (isEditEvent)
                                            DateDataGenerator.rescaleBitmapIfNeeded(familyDialogActivity, correctOrientationBitmap)
                                        else
                                            correctOrientationBitmap
            familyDialogActivity.setDialogProfilePicture(correctOrientationBitmap, true)
        }

        //clear the croppedUri, we don't need it anymore
        familyDialogActivity.setCroppedUri(null)
    }

    fun notifyPresenterOfBirthdayPickerResult(year: Int, month: Int, day: Int) {
        val calendar = Calendar.getInstance()
        // Calendar months are zero-based, so (1990, 0, 15) is 15 January 1990. The time-of-day
        // fields keep the current time.
        calendar.set(year, month, day)

        familyDialogActivity.setBirthdayDate(calendar.time, DateUtility.eventLongDateString(calendar.time))
    }

    fun notifyPresenterOfBirthdayClick() {
        val today = Date()
        val birthday = getBirthday()
        val calendar = Calendar.getInstance()

        if (birthday != null) {
            calendar.time = birthday
        } else {
            // With no birthday chosen yet, the picker opens at the current date minus 25 years.
            calendar.set(Calendar.YEAR, calendar.getYear() - 25)
        }

        familyDialogActivity.openBirthdayPickerDialog(calendar.getYear(), calendar.getMonth(), calendar.getDay())
    }

    /**
     * The Date lives in the view's tag, not its text. Any non-Date tag, including null, reads as
     * no birthday.
     */
    private fun getBirthday(): Date? {
        val birthday = familyDialogActivity.findViewById<TextInputEditText>(R.id.birthdayEditText).tag
        if (birthday is Date) {
            return birthday
        } else {
            return null
        }
    }

    fun notifyPresenterOfGenderSelected(gender: String) {
        // The gender text set here is what validation and save later parse as "Female" or "Male".
        familyDialogActivity.findViewById<TextInputEditText>(R.id.genderEditText).setText(gender)
    }

    fun notifyPresenterOfDummyLayoutDrawn() {
        // A missing extra defaults to false, so the dim animation plays unless the caller opts
        // out.
        val avoidAnimation = familyDialogActivity.intent.getBooleanExtra("AVOID_DIM_ANIMATION", false)
        familyDialogActivity.notifyViewToDisplayDialog(avoidAnimation)
    }

    fun notifyPresenterOfBackPressedForEditText(editText: ExtendedTextInputEditText, nextView: View) {
        // Back only moves focus on; the IME-done variants also hide the keyboard first.
        nextView.requestFocus()
    }

    fun notifyPresenterOfIMEDoneClickForEditText(editText: ExtendedTextInputEditText, nextView: View) {
        familyDialogActivity.hideKeyboard(editText)
        nextView.requestFocus()
    }

    fun notifyPresenterOfBackPressedForAutoCompleteEditText(editText: ExtendedAutoCompleteTextView, nextView: View) {
        nextView.requestFocus()
    }

    fun notifyPresenterOfIMEDoneClickForAutoCompleteEditText(editText: ExtendedAutoCompleteTextView, nextView: View) {
        familyDialogActivity.hideKeyboard(editText)
        nextView.requestFocus()
    }

    fun notifyPresenterOfRemoveBottomSheetClick() {
        // Deletes the attachment before the member record, then calls finish() directly instead of
        // going through completeActivity.
        dbDataSource.deleteFamilyMemberAttachment(familyDialogActivity.familyMember)
        dbDataSource.deleteModel(familyDialogActivity.familyMember)
        familyDialogActivity.finish()
    }
}
