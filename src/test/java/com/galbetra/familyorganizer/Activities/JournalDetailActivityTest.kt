/*
 * Drives JournalDetailActivity under Robolectric through saving text, refusing an empty entry,
 * trashing a stored entry, clearing a photo, and a signed-in photo round trip through a local
 * object server. Each test opens the activity with start and then acts on its views or calls its
 * presenter directly. It reads results back from the DBDataSource singleton, so entry texts carry
 * a random UUID and rows from other tests never match. Saves and deletes that finish later are
 * waited out by idling the paused main looper or by polling with waitFor.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.TestServers
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class JournalDetailActivityTest {
    /**
     * One database per application is shared by every test here, so most checks filter by a unique
     * text or id instead of counting all rows.
     */
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    /**
     * setup() runs create, start, post-create, resume and visible, so the views are laid out
     * before a test touches them.
     */
    private fun start(journal: Journal): JournalDetailActivity {
        // As JournalActivity.startJournalDialogActivity puts it.
        val intent = Intent(RuntimeEnvironment.getApplication(), JournalDetailActivity::class.java)
            .putExtra(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA, journal)
        return Robolectric.buildActivity(JournalDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun saveStoresTheEntryText() {
        // The UUID makes the text unique, so a count of exactly 1 means this test saved one row.
        val text = "A day at the lake " + UUID.randomUUID()
        val activity = start(dbDataSource.createNewJournal())
        // The leading and trailing spaces check trimming: the row is looked up by the text without
        // them.
        activity.findViewById<EditText>(R.id.journalDialogEditText).setText("  $text ")
        activity.positiveButtonTapped(View(activity))
        // idleFor moves the paused main looper's clock ahead two seconds and runs the posted and
        // delayed work that is due, such as the save and the finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(1, dbDataSource.allJournal.count { it.journalContent == text })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveWithoutTextOrPhotoShowsTheErrorAndSavesNothing() {
        // With no unique text to filter on, only the total row count can show that nothing was
        // written.
        val countBefore = dbDataSource.allJournal.size
        val activity = start(dbDataSource.createNewJournal())
        activity.findViewById<EditText>(R.id.journalDialogEditText).setText("   ")
        activity.positiveButtonTapped(View(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // The error is an androidx AlertDialog, which ShadowAlertDialog does not track.
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(countBefore, dbDataSource.allJournal.size)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun trashRemovesTheEntry() {
        val journal = dbDataSource.createNewJournal()
        journal.journalContent = "To be removed " + UUID.randomUUID()
        // The id from saveModel is written back, so the entry given to start matches the stored
        // row and the final any check has an id to look for.
        journal._id = dbDataSource.saveModel(journal)
        val activity = start(journal)
        val trash = activity.findViewById<View>(R.id.trashContainer)
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(trash.isShown)
        trash.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The first row of the sheet that the trash tap opened confirms the delete.
        clickBottomSheetRow(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertFalse(dbDataSource.allJournal.any { it._id == journal._id })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRemovedPhotoWithNoNewOneIsSavedAsNoPhoto() {
        val activity = start(dbDataSource.createNewJournal())
        val photo = File(activity.cacheDir, "dock.png")
        // A 60x40 PNG, so a stored height of 40 differs from the width and from zero.
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        activity.findViewById<EditText>(R.id.journalDialogEditText).setText("At the dock")
        // The file URI goes straight to the presenter instead of coming back through a gallery
        // intent.
        activity.journalDetailPresenter.notifyPresenterOfPhotoReceived(Uri.fromFile(photo))
        activity.positiveButtonTapped(View(activity))
        // Nothing is idled here, so the saved row is read right after the tap.
        val withPhoto = dbDataSource.allJournal.first { it._id == activity.journal._id }
        assertEquals(40, withPhoto.imageHeight.toInt())

        // The stored row is reopened; the rounded photo container opens its sheet, and the row at
        // index 2 is used to remove the photo.
        val reopened = start(withPhoto)
        reopened.findViewById<View>(R.id.journalRoundedContainer).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        clickBottomSheetRow(2)
        reopened.positiveButtonTapped(View(reopened))

        val saved = dbDataSource.allJournal.first { it._id == withPhoto._id }
        // Zero height and width is how a journal with no photo is stored.
        assertEquals(0, saved.imageHeight.toInt())
        assertEquals(0, saved.imageWidth.toInt())
    }

    @Test
    fun photoOfASignedInUserGoesToS3AndComesBackToAnInstallWithOnlyTheDocument() {
        // use closes the servers even when an assertion fails, and sign-out runs in finally for
        // the same reason, so later tests start signed out.
        TestServers().use { servers ->
            val auth = FirebaseAuth.getInstance()
            // nanoTime makes the address unique, so creating the account does not clash with one
            // made earlier.
            auth.createUserWithEmailAndPassword("journal${System.nanoTime()}@family.test", "secret1")
            try {
                val activity = start(dbDataSource.createNewJournal())
                // The gallery's answer reaches the presenter as onActivityResult passes it on.
                val photo = File(activity.cacheDir, "lake.png")
                photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
                activity.journalDetailPresenter.notifyPresenterOfPhotoReceived(Uri.fromFile(photo))
                activity.positiveButtonTapped(View(activity))
                val journal = dbDataSource.allJournal.first { it._id == activity.journal._id }
                // The object key is the journal bucket name from remote config, then the journal
                // id and .jpg; a GET on that path shows whether the upload arrived.
                val objectPath = "/" + FirebaseRemoteConfig.getInstance().getString(AppConstants.S3_IMAGE_BUCKET_JOURNAL) + "/" + journal._id + ".jpg"
                assertTrue(waitFor(100) { servers.request("GET", objectPath, null).first == 200 })

                // As on an install that only pulled the document: no file, nothing cached.
                File(activity.filesDir, "journal_images/" + journal.journalImageName).delete()
                dbDataSource.clearCacheJournal()
                val reopened = start(journal)
                // The photo itself: Robolectric gives bytes it can't decode a 100x100 bitmap.
                assertTrue(waitFor(100) {
                    // The as? cast gives null until a BitmapDrawable is set, so the poll keeps
                    // going until a bitmap of the uploaded 60x40 size is shown.
                    val shown = (reopened.findViewById<ImageView>(R.id.journalDialogImageView).drawable as? BitmapDrawable)?.bitmap
                    shown?.width == 60 && shown.height == 40
                })

                reopened.findViewById<View>(R.id.trashContainer).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                clickBottomSheetRow(0)
                // Deleting the entry also removes the uploaded object, so the same path turns 404.
                assertTrue(waitFor(100) { servers.request("GET", objectPath, null).first == 404 })
            } finally {
                auth.signOut()
            }
        }
    }
}
