/*
 * Robolectric tests for ExportActivity, each of which first grants the storage permission.
 * exportAndAttach clicks export and waits for the chooser. It then checks the wrapped send intent:
 * a mailto: selector, a read grant, and a content URI with the expected extension whose provider
 * reports a non-empty file. The CSV test picks the format from the dialog first. The error test
 * switches off the categories and expects a dialog and no started activity.
 */
package com.galbetra.familyorganizer.Activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import androidx.core.content.FileProvider
import com.galbetra.familyorganizer.AppConstants.ExportType
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {

    /** Exports and checks that the chooser offers mail apps the report, readable through the app's provider. */
    private fun exportAndAttach(activity: ExportActivity, extension: String) {
        // Each test has its own external folder; FileProvider keeps the roots it first saw.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        activity.findViewById<View>(R.id.exportButton).performClick()

        // Stays null if nothing is started within the polling window. The action check below then
        // fails against a null action.
        var chooser: Intent? = null
        // Polls up to 30 times with about 100 ms of sleep each, so roughly three seconds. Each
        // pass idles the main looper first, so a start posted from background work gets to run.
        for (i in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idle()
            chooser = shadowOf(activity).nextStartedActivity
            if (chooser != null) break
            Thread.sleep(100)
        }
        // Leaves StartApp.mustBypassPasscodeActivity false for the tests that follow, whatever
        // value the export left in it.
        StartApp.mustBypassPasscodeActivity = false
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The mailto: selector limits the chooser to mail apps while the ACTION_SEND intent still
        // carries the attachment.
        assertEquals(Uri.parse("mailto:"), mail.selector?.data)
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue(mail.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val report = mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", report.scheme)
        assertTrue(report.lastPathSegment!!.endsWith(extension))
        // The query goes through the activity's own resolver to the provider behind the URI. A
        // SIZE above 0 shows the report was written with content, and use closes the cursor.
        activity.contentResolver.query(report, null, null, null, null)!!.use {
            it.moveToFirst()
            assertTrue(it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)) > 0)
        }
    }

    @Test
    fun exportWritesAnHtmlFileAndOpensTheMailChooser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()

        exportAndAttach(activity, ".html")
    }

    @Test
    fun aCsvExportFromTheDocumentsFolderIsAttachedToo() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // On a device the public Documents folder lies in external storage; Robolectric puts the two apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).parentFile!!.toPath())
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()
        // Opens the format picker dialog.
        activity.findViewById<View>(R.id.exportTypeContainer).performClick()
        val formats = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        // The list position is taken from the enum ordinal, so this relies on the dialog listing
        // formats in ExportType order.
        formats.listView.performItemClick(null, ExportType.CSV.ordinal, 0)
        formats.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the dismissed dialog posted, so the CSV choice is in place before the
        // export.
        shadowOf(Looper.getMainLooper()).idle()

        exportAndAttach(activity, ".csv")
    }

    @Test
    fun exportWithNoCategoryShowsTheErrorAndExportsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()
        // Each click toggles one category off. After these five, no category is selected, which is
        // what produces the error.
        for (id in listOf(R.id.calendarContainer, R.id.todoContainer, R.id.stickyNotesContainer, R.id.journalContainer, R.id.walletContainer)) {
            activity.findViewById<View>(id).performClick()
        }

        activity.findViewById<View>(R.id.exportButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertEquals(activity.getString(R.string.export_error), shadowOf(dialog).title)
        // Null means the failed export started no chooser or other activity.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
