package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Journal
import com.galbetra.familyorganizer.R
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
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class JournalDetailActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    private fun start(journal: Journal): JournalDetailActivity {
        // As JournalActivity.startJournalDialogActivity puts it.
        val intent = Intent(RuntimeEnvironment.getApplication(), JournalDetailActivity::class.java)
            .putExtra(JournalDetailActivity.JOURNAL_DIALOG_ENTRY_DATA, journal)
        return Robolectric.buildActivity(JournalDetailActivity::class.java, intent).setup().get()
    }

    @Test
    fun saveStoresTheEntryText() {
        val text = "A day at the lake " + UUID.randomUUID()
        val activity = start(dbDataSource.createNewJournal())
        activity.findViewById<EditText>(R.id.journalDialogEditText).setText("  $text ")
        activity.positiveButtonTapped(View(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(1, dbDataSource.allJournal.count { it.journalContent == text })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun saveWithoutTextOrPhotoShowsTheErrorAndSavesNothing() {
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
        journal._id = dbDataSource.saveModel(journal)
        val activity = start(journal)
        val trash = activity.findViewById<View>(R.id.trashContainer)
        assertTrue(trash.isShown)
        trash.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        clickBottomSheetRow(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertFalse(dbDataSource.allJournal.any { it._id == journal._id })
        assertTrue(activity.isFinishing)
    }

}
