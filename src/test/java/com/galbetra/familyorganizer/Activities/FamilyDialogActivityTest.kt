/*
 * Robolectric tests for FamilyDialogActivity, started as for a new member. The intent carries an
 * unsaved member, the new-event type and the flag that hides the remove button.
 * fillEverythingButThePhoto sets the name, the birthday through the date picker, the gender and
 * the role. The first test also hands the presenter a real PNG, submits, and reads the saved
 * member back through the returned id. The second leaves out the photo and expects the profile
 * error dialog with nothing returned or saved.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import kotlinx.android.synthetic.main.activity_family_dialog.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FamilyDialogActivityTest {

    /**
     * Shared database instance, so saved members outlive each test. The unique names in the tests
     * are used to tell them apart.
     */
    private val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    // As FamilyActivity.startNewMemberActivity starts it.
    private fun startNewMemberDialog(): FamilyDialogActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FamilyDialogActivity::class.java)
        intent.putExtra("family_member", db.createNewFamilyMember())
        intent.putExtra("eventtype", AppConstants.EventType.newEvent.value)
        intent.putExtra("hide_remove_button_boolean", true)
        return Robolectric.buildActivity(FamilyDialogActivity::class.java, intent).setup().get()
    }

    private fun fillEverythingButThePhoto(activity: FamilyDialogActivity, name: String) {
        activity.familyDialogNameEditText.setText(name)
        // Clicking the birthday field opens a DatePickerDialog, which is fetched as the latest
        // dialog.
        activity.birthdayEditText.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months are zero-based, so 4 is May. Only the year 1984 is checked later.
        picker.updateDate(1984, 4, 12)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // The position of the "Male" label is looked up in the adapter rather than hard-coded.
        activity.genderSpinner.setSelection(activity.genderSpinnerAdapter.getPosition("Male"))
        activity.familyDialogRoleEditText.setText("Dad")
        // Runs posted UI work so every field holds its value before submitting.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newMemberIsSavedAndItsIdReturned() {
        val activity = startNewMemberDialog()
        // The gallery's answer reaches the presenter as onActivityResult passes it on.
        val photo = File(activity.cacheDir, "member.png")
        // A 40 by 40 red bitmap is written as PNG, so the URI points at a file that can actually
        // be decoded.
        photo.outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.presenter.notifyPresenterOfPhotoReceived(Uri.fromFile(photo))
        fillEverythingButThePhoto(activity, "Member Test Dad")

        activity.positiveButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The new member's document id comes back under RETURN_SELECTED_MEMBER_ID and is used to
        // load the stored record.
        val id = shadowOf(activity).resultIntent.getStringExtra(FamilyDialogActivity.RETURN_SELECTED_MEMBER_ID)
        val saved = db.getFamilyMemberFromDocumentId(id)
        assertEquals("Member Test Dad", saved.memberName)
        assertEquals("Dad", saved.memberRole)
        // isBoy is stored as a number, and 1 follows from choosing "Male".
        assertEquals(1, saved.isBoy.toInt())
        assertEquals(1984, saved.dobYear.toInt())
    }

    @Test
    fun memberWithoutPhotoShowsTheProfileErrorAndIsNotSaved() {
        val activity = startNewMemberDialog()
        fillEverythingButThePhoto(activity, "Member Test No Photo")

        activity.positiveButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(com.galbetra.familyorganizer.R.string.profile_error_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        // A null result intent means no result with data was set.
        assertNull(shadowOf(activity).resultIntent)
        assert(db.getAllfamilyMembersWithoutBitmapInList().none { it.memberName == "Member Test No Photo" })
    }
}
