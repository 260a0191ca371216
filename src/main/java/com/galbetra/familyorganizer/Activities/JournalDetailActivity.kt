/*
 * Shows a full-screen journal entry dialog and acts as the passive view for
 * JournalDetailPresenter. Every click, keyboard action, picker choice, permission answer and
 * activity result is forwarded to a notify call on the presenter. The presenter calls back into
 * the setters here to fill the text, the date and the photo. Photo state lives on
 * journalDialogImageView as two tags: the chosen Uri, and a Boolean telling whether the image
 * changed since it was first loaded. Calls to finish are routed through an override that plays a
 * slide-down animation before the activity really closes.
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
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galbetra.familyorganizer.enableFullscreenMode
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.Presenter.JournalDetailPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.ExtendedEditText
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

import kotlinx.android.synthetic.main.activity_journal_detail.*

import java.util.Date

class JournalDetailActivity : AppCompatActivity() {

    /**
     * Created in onCreate before any listener is registered, since every listener and callback
     * below reaches it; touching it earlier throws because it is lateinit.
     */
    lateinit var journalDetailPresenter: JournalDetailPresenter
    var isNew: Boolean = false
    var fromAddButtonActivity: Boolean = false
    /**
     * Camera results bring no Uri back in the result Intent here, so the Uri held in this field is
     * what gets passed on when a camera capture succeeds.
     */
    var tempPhotoUri: Uri? = null
    var journal: Journal = Journal()
    /**
     * Positions follow the order of the option arrays built in displayImageOptions and
     * displayImageOptionsWithDeleteOption: 0 take photo, 1 library, 2 delete, which only the
     * second array offers.
     */
    private val displayImageBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(postion: Int) {
            when (postion) {
                0 -> journalDetailPresenter.notifyPresenterOfTakePhoto()
                1 -> journalDetailPresenter.notifyPresenterOfChooseFromLibrary()
                2 -> journalDetailPresenter.notifyPresenterOfDeletePhoto()
            }
        }
    }
    /**
     * Only position 0 acts: the presenter is told first, then the animated finish starts, and any
     * other position is ignored.
     */
    private val deleteBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            when (position) {
                0 -> {
                    journalDetailPresenter.notifyPresenterOfRemoveBottomSheetClick()
                    finish()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved so that the capture Uri is still known if the activity is destroyed and recreated
        // while the camera app is in front.
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null on a fresh start; restored before anything else so that a pending camera result can
        // still find its Uri.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        setContentView(R.layout.activity_journal_detail)
        journalDetailPresenter = JournalDetailPresenter(this)
        enableFullscreenMode(this)
        /*
         Notify the presenter once the root layout has been drawn.
         */
        relativeLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Global layout fires on every layout pass, so the listener removes itself to make
                // the presenter hear about the first drawn layout only once.
                relativeLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                journalDetailPresenter.notifyPresenterOfRootLayoutDrawn()
            }
        })
        /*
        Detect when the back key is pressed while the keyboard is shown for the edit text.
         */
        journalDialogEditText.setKeyImeChangeListener(object : ExtendedEditText.KeyImeChange{
            override fun onKeyIme(keyCode: Int, event: KeyEvent) {
                // Only the back key is forwarded; every other key reported while the keyboard is
                // up is ignored.
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    val etJournalDialogEditText: ExtendedEditText = findViewById(R.id.journalDialogEditText) as ExtendedEditText
                    val etJournalDialogDateTextView: TextView = findViewById(R.id.journalDialogDateTextView) as TextView
                    journalDetailPresenter.notifyPresenterOfBackPressedForEditText(etJournalDialogEditText, etJournalDialogDateTextView)
                }
            }
        })
        // Returning true for IME_ACTION_DONE consumes the action so the default editor handling
        // does not run as well; every other action returns false and keeps the default behaviour.
        journalDialogEditText.setOnEditorActionListener { v, actionId, event ->
            var handled = false
            when(actionId){
                EditorInfo.IME_ACTION_DONE -> {
                    val etJournalDialogEditText: ExtendedEditText = findViewById(R.id.journalDialogEditText) as ExtendedEditText
                    val etJournalDialogDateTextView: TextView = findViewById(R.id.journalDialogDateTextView) as TextView
                    journalDetailPresenter.notifyPresenterOfIMEDoneClickForEditText(etJournalDialogEditText, etJournalDialogDateTextView)
                    handled = true
                }
            }
            handled
        }
        /*
        Listen for clicks on the image
         */
        journalRoundedContainer.setOnClickListener(View.OnClickListener {
            journalDetailPresenter.notifyPresenterOfImageClick()
        })
        /*
        Listen for clicks on the camera icon
         */
        journalDialogCameraIV.setOnClickListener(View.OnClickListener {
            journalDetailPresenter.notifyPresenterOfCameraIVButtonClick()
        })
        /*
        Listen for clicks on the date text view
         */
        journalDialogDateTextView.setOnClickListener(View.OnClickListener {
            journalDetailPresenter.notifyPresenterOfDueDateEditTextClick()
        })

        // Zero for both animations suppresses the default window transition when the activity
        // opens.
        overridePendingTransition(0, 0)
        // Called last so the presenter and all listeners already exist when it reacts.
        journalDetailPresenter.notifyOnCreate()
    }

    /**
     * Returns the Uri kept as a tag, or null when the tag was never set, was cleared, or holds
     * another type.
     */
    fun getJournalDialogImageViewUri(): Uri? {
        if (journalDialogImageView.getTag(R.string.image_view_uri) != null && journalDialogImageView.getTag(R.string.image_view_uri) is Uri) {
            return journalDialogImageView.getTag(R.string.image_view_uri) as Uri
        }
        return null
    }

    /**
     * Defaults to false when the tag is absent, so an image that was never touched counts as
     * unchanged.
     */
    fun getJournalDialogImageViewChangedBoolean(): Boolean {
        if (journalDialogImageView.getTag(R.string.image_view_uri_changed_boolean) != null && journalDialogImageView.getTag(R.string.image_view_uri_changed_boolean) is Boolean) {
            return journalDialogImageView.getTag(R.string.image_view_uri_changed_boolean) as Boolean
        }
        return false
    }

    fun setJournalDialogImageViewChangedBoolean(hasChanged: Boolean) {
        journalDialogImageView.setTag(R.string.image_view_uri_changed_boolean, hasChanged)
    }

    /**
     * Removing the photo counts as a change, so the flag is set to true while the Uri tag is
     * cleared; the photo container hides and the camera icon returns.
     */
    fun clearJournalDialogImageViewAndBitmapTagAndUriTag() {
        journalDialogImageView.setTag(R.string.image_view_uri, null)
        journalDialogImageView.setTag(R.string.image_view_uri_changed_boolean, true)
        journalDialogImageView.setImageDrawable(null)
        journalRoundedContainer.visibility = View.GONE
        journalDialogCameraIV.visibility = View.VISIBLE
    }

    /**
     * Resets the change flag to false even when bitmap is null; a null bitmap leaves the image
     * views as they are.
     */
    fun setInitialJournalDialogImageView(bitmap: Bitmap?){
        journalDialogImageView.setTag(R.string.image_view_uri_changed_boolean, false)
        if (bitmap != null) {
            journalDialogImageView.setImageBitmap(bitmap)
            journalRoundedContainer.visibility = View.VISIBLE
            journalDialogCameraIV.visibility = View.INVISIBLE
        }
    }

    /**
     * Unlike setInitialJournalDialogImageView, this marks the image as changed and stores the Uri,
     * so getJournalDialogImageViewUri returns it afterwards.
     */
    fun setJournalDialogImageViewAndTag(bitmap: Bitmap, uri: Uri) {
        journalDialogImageView.setImageBitmap(bitmap)
        journalRoundedContainer.visibility = View.VISIBLE
        journalDialogCameraIV.visibility = View.INVISIBLE
        journalDialogImageView.setTag(R.string.image_view_uri_changed_boolean, true)
        journalDialogImageView.setTag(R.string.image_view_uri, uri)
    }

    fun setDetailEditText(entryText: String) {
        journalDialogEditText.setText(entryText)
    }

    fun setDetailDateText(entryDateText: String, date: Date) {
        journalDialogDateTextView.text = entryDateText
        // Keeps the actual Date on the view next to its formatted text; this same text view is
        // handed to the presenter in the keyboard callbacks above.
        journalDialogDateTextView.setTag(date)
    }

    /**
     * The View parameter matches the signature Android requires for handlers named in a layout
     * onClick attribute.
     */
    fun cancelTapped(v: View) {
        finish()
    }

    fun positiveButtonTapped(v: View) {
        journalDetailPresenter.notifyPresenterOfPosButtonTap()
    }

    fun displayImageOptions(){
        // Only two options, so position 2 of the shared listener never comes from this sheet.
        val tempImageOptions = arrayOf("Take Photo", "Choose from Library")
        val bottomSheetDialog = FittedBottomSheetDialog(this)
        bottomSheetDialog.show(tempImageOptions, null, displayImageBottomSheetClickListener)
    }

    fun displayImageOptionsWithDeleteOption(){
        // Three options: position 2 of the shared listener triggers photo deletion.
        val tempImageOptions = arrayOf(getString(R.string.take_photo), getString(R.string.choose_from_library), getString(R.string.delete))
        val bottomSheetDialog = FittedBottomSheetDialog(this)
        bottomSheetDialog.show(tempImageOptions, null, displayImageBottomSheetClickListener)
    }

    fun getDisplayImageBottomSheetClickListener(): FittedBottomSheetDialog.FittedBottomSheetInterface {
        return displayImageBottomSheetClickListener
    }

    /**
     * Results other than RESULT_OK are ignored. The camera branch ignores the Intent and passes
     * tempPhotoUri, which may be null; the gallery branch reads the Uri from the Intent and does
     * nothing when it is missing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK) {
            if (requestCode == PermissionManager.REQUEST_CODE_FOR_CAMERA) {
                journalDetailPresenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
            } else if (requestCode == PermissionManager.REQUEST_CODE_FOR_GALLERY) {
                var uri: Uri? = null
                if (data != null) {
                    uri = data.data
                }
                if (uri != null) {
                    journalDetailPresenter.notifyPresenterOfPhotoReceived(uri)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_CAMERA) {
            // firstOrNull treats an empty grantResults array, as when the request is interrupted,
            // as not granted; on a grant the same presenter call as the bottom sheet choice is
            // made again.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                journalDetailPresenter.notifyPresenterOfTakePhoto()
            }
        } else if (requestCode == PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                journalDetailPresenter.notifyPresenterOfChooseFromLibrary()
            }
        }
    }

    /**
     * month is zero-based, as DatePickerDialog expects.
     */
    fun openDatePickerDialog(year: Int, month: Int, day: Int) {
        val datePickerDialog: DatePickerDialog = DatePickerDialog(this,onDateSetListener, year, month, day)
        datePickerDialog.show()
    }

    /**
     * The getter builds a new listener on each access, so every dialog gets its own instance that
     * forwards the picked date.
     */
    private val onDateSetListener: DatePickerDialog.OnDateSetListener get() = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        journalDetailPresenter.notifyPresenterOfDatePickerResult(year, month,dayOfMonth)
    }

    fun openTimePickerDialog(hour: Int, minutes: Int) {
        // false shows the picker in 12-hour format.
        val timePickerDialog: TimePickerDialog = TimePickerDialog(this,onTimeSetListener, hour, minutes, false)
        timePickerDialog.show()
    }

    /**
     * Forwards the chosen hour (0 to 23) and minute to the presenter.
     */
    private val onTimeSetListener: TimePickerDialog.OnTimeSetListener get() = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
        journalDetailPresenter.notifyPresenterOfTimePickerResult(hourOfDay, minute)
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the window token of the given view; the flag 0 requests no special hide behaviour.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun onTrashPressed(v: View) {
        journalDetailPresenter.notifyPresenterOfTrashButtonClick()
    }

    fun showDeleteBottomSheet() {
        val bottomSheetDialog = FittedBottomSheetDialog(this)
        // The option labels come from the presenter's bottomSheetArray; position 0 of that array
        // is the one deleteBottomSheetClickListener acts on.
        bottomSheetDialog.show(journalDetailPresenter.bottomSheetArray, getString(R.string.remove_journal_title), deleteBottomSheetClickListener)
    }

    fun showNameErrorDialog(){
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        // set title
        alertDialogBuilder.setTitle(getString(R.string.journal_content_title_dialog_error))
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.journal_content_message_dialog_error))
                .setCancelable(false)
                .setPositiveButton("OK") { dialog, id ->
                    dialog.dismiss()
                }
        // create alert dialog
        val alertDialog: AlertDialog = alertDialogBuilder.create()
        // show it
        alertDialog.show()
    }

    /**
     * Overrides finish so any close plays the slide-down first; the real finish happens only in
     * onAnimationEnd through actualFinish.
     */
    override fun finish() {
        val animation = AnimationUtils.loadAnimation(this, R.anim.animator_slide_down)
        animation.setAnimationListener(object : Animation.AnimationListener{
            override fun onAnimationEnd(animation: Animation?) {
                // Hiding the layout at the end keeps the dialog from flashing back into place
                // before the window closes.
                relativeLayout.visibility = View.INVISIBLE
                actualFinish()
            }

            override fun onAnimationRepeat(animation: Animation?) {}
            override fun onAnimationStart(animation: Animation?) {}

        })
        relativeLayout.startAnimation(animation)
    }

    fun actualFinish() {
        // super.finish skips the animated override above; calling overridePendingTransition right
        // after finish sets the short fade as the exit transition.
        super.finish()
        overridePendingTransition(0, R.anim.fade_out_short)
    }

    fun notifyViewToDisplayDialog(avoidAnimation: Boolean) {
        /*
          Either show the dimmed background at once and bounce the dialog in,
          or fade the background in together with the bounce animation
          */
        if (avoidAnimation) {
            // Makes the dimmed background fully opaque at once, so only the dialog itself animates
            // in.
            backgroundDimImageView.alpha = 1.0f
            SLViewUtils.startDialogWithBounceAnimation(relativeLayout, this)
        } else {
            SLViewUtils.startDialogWithFadeInAndBounceAnimation(relativeLayout, backgroundDimImageView, this)
        }
    }

    companion object {
        val JOURNAL_DIALOG_ENTRY_DATA = "journal_dialog_entry_data"
    }
}
