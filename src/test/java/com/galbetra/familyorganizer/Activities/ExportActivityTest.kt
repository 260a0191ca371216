package com.galbetra.familyorganizer.Activities

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {

    @Test
    fun exportWritesAnHtmlFileAndOpensTheMailChooser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.exportButton).performClick()

        var chooser: Intent? = null
        for (i in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idle()
            chooser = shadowOf(activity).nextStartedActivity
            if (chooser != null) break
            Thread.sleep(100)
        }
        StartApp.mustBypassPasscodeActivity = false
        assertEquals(Intent.ACTION_CHOOSER, chooser?.action)
        val mail = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        val report = File(mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        assertTrue(report.name.endsWith(".html") && report.exists())
    }

    @Test
    fun exportWithNoCategoryShowsTheErrorAndExportsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ExportActivity::class.java).setup().get()
        for (id in listOf(R.id.calendarContainer, R.id.todoContainer, R.id.stickyNotesContainer, R.id.journalContainer, R.id.walletContainer)) {
            activity.findViewById<View>(id).performClick()
        }

        activity.findViewById<View>(R.id.exportButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertEquals(activity.getString(R.string.export_error), shadowOf(dialog).title)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
