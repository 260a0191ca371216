/*
 * Robolectric tests for InviteToSyncActivity. inviteWith starts it for a member named Anna with an
 * empty e-mail, types an address and sends the keyboard's done action. A valid address must come
 * back as RESULT_OK under "result email". An invalid one must show a dialog and set no result.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InviteToSyncActivityTest {

    private fun inviteWith(typed: String): InviteToSyncActivity {
        // As FamilyActivity.startInviteActivity starts it, for a member without an e-mail.
        val intent = Intent(RuntimeEnvironment.getApplication(), InviteToSyncActivity::class.java)
        intent.putExtra("name", "Anna")
        // An empty e-mail, so the address has to be typed.
        intent.putExtra("email", "")
        val activity = Robolectric.buildActivity(InviteToSyncActivity::class.java, intent).setup().get()
        val editText = activity.findViewById<EditText>(R.id.editText)
        editText.setText(typed)
        // Submits the way the keyboard's done key would, without any button.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Runs the posted work before the result or dialog is checked.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun validEmailIsReturnedToTheFamilyScreen() {
        val activity = inviteWith("anna@family.test")

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("anna@family.test", shadowOf(activity).resultIntent.getStringExtra("result email"))
    }

    @Test
    fun invalidEmailShowsAnErrorAndReturnsNothing() {
        // This address has no dot after the @, and it is expected to be rejected.
        val activity = inviteWith("anna@family")

        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNull(shadowOf(activity).resultIntent)
    }
}
