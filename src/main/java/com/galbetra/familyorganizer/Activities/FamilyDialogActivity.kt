/*
 * Runs a dialog-styled screen for a family member's details, where the activity forwards user
 * events to a FamilyDialogPresenter and offers setters and dialogs that the presenter calls back.
 * onCreate restores the pending photo URIs, builds the views and listeners, and only then tells
 * the presenter that creation is complete. A new picture comes from a bottom sheet, then from the
 * camera or gallery through onActivityResult, and may pass through an outside crop activity before
 * it reaches the presenter. Values the presenter reads back, such as the birthday Date and the
 * picture state, are kept in view tags. finish is overridden so the dialog slides out before the
 * activity really closes.
 */
package com.galbetra.familyorganizer.Activities

import android.app.DatePickerDialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory

import com.galbetra.familyorganizer.Adapters.GenderSpinnerAdapter
import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Presenter.FamilyDialogPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.ExtendedAutoCompleteTextView
import com.galbetra.familyorganizer.utils.ExtendedTextInputEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_family_dialog.*

import java.io.File
import java.util.Date

class FamilyDialogActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any view or listener exists, so every listener below can call it
     * without a null check.
     */
    lateinit var presenter: FamilyDialogPresenter
    /**
     * Built in initViews, which runs before notifyOnCreateComplete, so the presenter always finds
     * it set.
     */
    lateinit var genderSpinnerAdapter: GenderSpinnerAdapter
    /**
     * Starts as a FamilyMember built with no arguments; this class never assigns it again.
     */
    var familyMember = FamilyMember()
    private var isNewMember = false
    /**
     * While true, onBackPressed ignores the back key, but finish called from code still closes the
     * screen.
     */
    private var backButtonDisabled = false
    /**
     * The file the camera writes to, kept across recreation so a camera result that arrives after
     * the activity was rebuilt still finds its file.
     */
    private var tempPhotoUri: Uri? = null
    /**
     * Set by startActivityForCrop just before the crop activity starts and read when its result
     * arrives; it is saved with tempPhotoUri for the same reason.
     */
    private var croppedUri: Uri? = null

    private val profileImageBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        // Positions follow presenter.list: 0 take photo, 1 choose from library.
        override fun onClick(postion: Int) {
            // Any other position does nothing.
            when (postion) {
                0 -> presenter.notifyPresenterOfTakePhotoClick()
                1 -> presenter.notifyPresenterOfChooseFromLibraryClick()
            }
        }
    }

    private val deleteBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        // The presenter deletes the member and finishes the activity itself.
        override fun onClick(postion: Int) {
            // Every other position closes the sheet without deleting.
            if (postion == 0) {
                presenter.notifyPresenterOfRemoveBottomSheetClick()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onCreate.
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
        outState.putParcelable("croppedUri", croppedUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // savedInstanceState is null on a fresh start, so both URIs stay null until the presenter
        // sets them.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        croppedUri = savedInstanceState?.getParcelable("croppedUri")
        // The synthetic view properties used in initViews and initListeners look their views up in
        // this layout, so it must be set first.
        setContentView(R.layout.activity_family_dialog)
        // Created before initViews, which reads presenter.defaultRoleArray.
        presenter = FamilyDialogPresenter(this)
        initViews()
        initListeners()
        enableFullscreenMode(this)
        // The dialog runs its own entrance through notifyViewToDisplayDialog.
        overridePendingTransition(0, 0)

        // Sent last: the presenter fills the views and selects the gender through the adapter.
        presenter.notifyOnCreateComplete()
    }

    private fun initViews() {
        // The labels "Female" and "Male" are the ones the presenter looks up and saves.
        val genders = listOf(getString(R.string.selected_gender), "Female", "Male")
        // Position 0 holds the placeholder, so the two genders sit at positions 1 and 2.
        genderSpinnerAdapter = GenderSpinnerAdapter(this, genders, R.layout.spinner_item_bigger_text_regular_font)
        genderSpinner.adapter = genderSpinnerAdapter

        // The presenter's roles are only suggestions; the field still accepts any typed role.
        familyDialogRoleEditText.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, presenter.defaultRoleArray))
    }

    private fun initListeners() {
        // A global layout pass runs once the views are measured and placed, so the presenter is
        // notified only after the layout has sizes.
        layout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // One-shot, so the presenter hears about the drawn layout only once.
                layout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                presenter.notifyPresenterOfDummyLayoutDrawn()
            }
        })

        // Every tap is forwarded as it is; the presenter decides what to show.
        dialogProfilePictureImageView.setOnClickListener { presenter.notifyPresenterOfProfileImageButtonClick() }
        birthdayEditText.setOnClickListener { presenter.notifyPresenterOfBirthdayClick() }
        positiveButton.setOnClickListener { presenter.notifyPresenterOfPositiveButtonClick() }
        cancelButton.setOnClickListener { presenter.notifyPresenterOfCancelButtonClick() }
        trashContainer.setOnClickListener { presenter.notifyPresenterOfRemoveButtonClick() }

        genderSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The placeholder entry is not a gender and is not forwarded.
                val gender = genderSpinnerAdapter.getItem(position)
                // The check compares label text, so the placeholder string must stay different
                // from "Female" and "Male" or a gender would be skipped.
                if (gender != null && gender != getString(R.string.selected_gender)) {
                    presenter.notifyPresenterOfGenderSelected(gender)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Name and email share one handler; the role field is an ExtendedAutoCompleteTextView with
        // its own listener interface, so it is wired separately below.
        initTextInputListeners(familyDialogNameEditText)
        initTextInputListeners(familyDialogEmailEditText)

        familyDialogRoleEditText.setKeyImeChangeListener(object : ExtendedAutoCompleteTextView.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    presenter.notifyPresenterOfBackPressedForAutoCompleteEditText(familyDialogRoleEditText, layout)
                }
            }
        })
        // Returning true consumes Done so the IME does not run its default action; any other
        // action returns false and keeps its normal handling.
        familyDialogRoleEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                presenter.notifyPresenterOfIMEDoneClickForAutoCompleteEditText(familyDialogRoleEditText, layout)
                true
            } else {
                false
            }
        }
    }

    /**
     * Back and IME done both move the focus to the dialog container.
     */
    private fun initTextInputListeners(editText: ExtendedTextInputEditText) {
        editText.setKeyImeChangeListener(object : ExtendedTextInputEditText.KeyImeChange {
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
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

    fun setNew(isNew: Boolean) {
        isNewMember = isNew
    }

    fun setBackButtonDisabled(disabled: Boolean) {
        backButtonDisabled = disabled
    }

    fun setTempPhotoUri(uri: Uri?) {
        tempPhotoUri = uri
    }

    fun setCroppedUri(uri: Uri?) {
        croppedUri = uri
    }

    /**
     * colorId is a color resource id; it becomes the button's background tint.
     */
    fun setSubmitColor(colorId: Int) {
        positiveButton.backgroundTintList = ContextCompat.getColorStateList(this, colorId)
    }

    /**
     * visibility takes the View constants VISIBLE, INVISIBLE or GONE.
     */
    fun setCancelVisibility(visibility: Int) {
        cancelButton.visibility = visibility
    }

    fun setDialogName(name: String?) {
        familyDialogNameEditText.setText(name)
    }

    fun setDialogRole(role: String?) {
        // filter = false keeps the suggestion list closed while the role is filled from code.
        familyDialogRoleEditText.setText(role, false)
    }

    fun setDialogEmail(email: String?) {
        familyDialogEmailEditText.setText(email)
    }

    /**
     * The Date is kept in the tag, which is what the presenter reads back.
     */
    fun setBirthdayDate(date: Date, text: String) {
        // The text is only for display; the presenter works from the tag.
        birthdayEditText.setText(text)
        birthdayEditText.tag = date
    }

    /**
     * Null until setBirthdayDate has run, because the safe cast fails on an empty tag.
     */
    fun getBirthdayDate(): Date? {
        return birthdayEditText.tag as? Date
    }

    /**
     * A null bitmap shows the default image. Otherwise the picture is a circular
     * RoundedBitmapDrawable, the type the presenter reads back when saving. The tag tells the
     * presenter whether a picture exists and whether it must be saved.
     */
    fun setDialogProfilePicture(bitmap: Bitmap?, changed: Boolean) {
        if (bitmap == null) {
            dialogProfilePictureImageView.setImageResource(R.drawable.profile_default_female)
            dialogProfilePictureImageView.tag = DEFAULT_IMAGE
        } else {
            // The drawable wraps the given bitmap, and isCircular clips it to a circle.
            val roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
            roundedBitmapDrawable.isCircular = true
            dialogProfilePictureImageView.setImageDrawable(roundedBitmapDrawable)
            // DEFAULT_IMAGE and CUSTOM_IMAGE_CHANGED are public so the presenter can compare the
            // tag with them.
            dialogProfilePictureImageView.tag = if (changed) CUSTOM_IMAGE_CHANGED else CUSTOM_IMAGE
        }
    }

    /**
     * INVISIBLE keeps the container's space, so the rest of the dialog does not move when it is
     * hidden.
     */
    fun hideDeleteButton() {
        trashContainer.visibility = View.INVISIBLE
    }

    fun showDeleteButton() {
        trashContainer.visibility = View.VISIBLE
    }

    /**
     * The options come from presenter.list, whose order must match
     * profileImageBottomSheetClickListener.
     */
    fun showProfileImageBottomSheet() {
        FittedBottomSheetDialog(this).show(presenter.list, null, profileImageBottomSheetClickListener)
    }

    /**
     * The member's name goes where the photo sheet passes null.
     */
    fun showDeleteBottomSheet(name: String) {
        FittedBottomSheetDialog(this).show(presenter.bottomSheetArray, name, deleteBottomSheetClickListener)
    }

    fun displayErrorDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        // A null listener means OK only closes the dialog.
        builder.setPositiveButton(getString(R.string.ok), null)
        builder.create().show()
    }

    /**
     * month is zero-based, as DatePickerDialog expects.
     */
    fun openBirthdayPickerDialog(year: Int, month: Int, day: Int) {
        // The picked values go to the presenter unchanged, so the month stays zero-based.
        DatePickerDialog(this, { _, pickedYear, pickedMonth, pickedDay ->
            presenter.notifyPresenterOfBirthdayPickerResult(pickedYear, pickedMonth, pickedDay)
        }, year, month, day).show()
    }

    /**
     * Asks an installed crop activity to write a square crop into a new file. Without one, the
     * photo is used uncropped.
     */
    fun startActivityForCrop(uri: Uri) {
        // An implicit action that any installed app may handle, so whether it exists is checked
        // before use.
        val cropIntent = Intent("com.android.camera.action.CROP")
        cropIntent.setDataAndType(uri, "image/*")
        if (!SLViewUtils.doesImplicitActivityExist(applicationContext, cropIntent)) {
            presenter.notifyPresenterOfPhotoCropped(uri)
            return
        }

        // Each crop gets a fresh file with a unique name in the app's external pictures folder.
        val cropFile = File.createTempFile("CROP", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES))
        // The authority must match a FileProvider declared for the app, and the file must sit in
        // one of its paths, or getUriForFile throws.
        val outputUri = FileProvider.getUriForFile(applicationContext, "com.galbetra.familyorganizer.export.provider", cropFile)
        // Stored before the activity starts so onActivityResult can report where the crop was
        // written.
        croppedUri = outputUri
        // aspectX and aspectY at 1 ask for a square; return-data false asks for the result in the
        // output file, not as a bitmap in the intent.
        cropIntent.putExtra("crop", "true")
        cropIntent.putExtra("aspectX", 1)
        cropIntent.putExtra("aspectY", 1)
        cropIntent.putExtra("return-data", false)
        cropIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, outputUri)
        // The clip data carries the grants for both the source and the output URI.
        val clipData = ClipData.newRawUri("", uri)
        clipData.addItem(ClipData.Item(outputUri))
        cropIntent.clipData = clipData
        // The read and write grants cover the intent data and every clip data URI, so the crop
        // activity can read the source and write the output.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        StartApp.mustBypassPasscodeActivity = true
        startActivityForResult(cropIntent, REQUEST_CODE_FOR_CROP)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled camera, gallery or crop result is ignored, so the presenter hears nothing
        // and the picture stays as it was.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // The camera writes to tempPhotoUri; the result intent carries nothing.
                PermissionManager.REQUEST_CODE_FOR_CAMERA -> presenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
                // The gallery result carries the picked image's URI in its data; if the intent is
                // null, the presenter receives null.
                PermissionManager.REQUEST_CODE_FOR_GALLERY -> presenter.notifyPresenterOfPhotoReceived(data?.data)
                REQUEST_CODE_FOR_CROP -> presenter.notifyPresenterOfPhotoCropped(croppedUri)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once granted, the action that asked for the permission runs again.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            // Any other request code, or a denied or empty result, does nothing; firstOrNull turns
            // an empty array into null, which is never PERMISSION_GRANTED.
            if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA) {
                presenter.notifyPresenterOfTakePhotoClick()
            } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY) {
                presenter.notifyPresenterOfChooseFromLibraryClick()
            }
        }
    }

    /**
     * The result is set before finish, so it is already recorded while the slide-down plays.
     */
    fun completeActivity(resultCode: Int, intent: Intent) {
        setResult(resultCode, intent)
        finish()
    }

    override fun onBackPressed() {
        if (!backButtonDisabled) {
            finish()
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
                // Hiding the layout when the animation ends keeps it from showing again before the
                // window closes.
                layout.visibility = View.INVISIBLE
                actualFinish()
            }
        })
        layout.startAnimation(downAnimation)
    }

    fun actualFinish() {
        // super.finish skips the override above; calling finish here would start the slide-down
        // again.
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun hideKeyboard(view: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The window token only picks the window, so any view attached to the window can be
        // passed.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun notifyViewToDisplayDialog(avoidAnimation: Boolean) {
        // With avoidAnimation the dim background appears at full strength at once and only the
        // dialog bounces; otherwise the dim fades in too.
        if (avoidAnimation) {
            bgDimImageView.alpha = 1.0f
            SLViewUtils.startDialogWithBounceAnimation(layout, this)
        } else {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(layout, bgDimImageView, this)
        }
    }

    companion object {
        /**
         * WalletDetailActivity reads the edited member's id from the result intent under this key.
         */
        const val RETURN_SELECTED_MEMBER_ID = "RETURN_SELECTED_MEMBER_ID"
        const val DEFAULT_IMAGE = "DEFAULT_IMAGE"
        const val CUSTOM_IMAGE_CHANGED = "CUSTOM_IMAGE_CHANGED"
        // A stored picture that has not been changed in this dialog.
        private const val CUSTOM_IMAGE = "CUSTOM_IMAGE"
        /**
         * Matched in onActivityResult next to the PermissionManager request codes.
         */
        private const val REQUEST_CODE_FOR_CROP = 798
    }
}
