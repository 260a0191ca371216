/*
 * Writes a small green PNG into the cache and opens ViewPhotoActivity on its file URI with the
 * extras the activity reads. It then calls the presenter's save-item handler directly. The test
 * checks that a non-empty fo_*.jpeg file appears in the FamilyOrganizer folder under the public
 * Pictures directory, and that the last broadcast is a media-scanner request.
 */
package com.galbetra.familyorganizer.Activities

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ViewPhotoActivityTest {

    @Test
    fun savedPhotoIsWrittenToTheGalleryFolder() {
        val app = RuntimeEnvironment.getApplication()
        // The save writes to shared storage, so write permission is granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = File(app.cacheDir, "view.png")
        photo.outputStream().use { Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // As PhotoMgr.showViewImageActivity starts it for a URI.
        val intent = Intent(app, ViewPhotoActivity::class.java)
        intent.putExtra("uri", Uri.fromFile(photo).toString())
        intent.putExtra("uri_needs_rotation", false)
        intent.putExtra("title", "Holiday")
        val activity = Robolectric.buildActivity(ViewPhotoActivity::class.java, intent).setup().get()

        // The "Save to library" item of the save bottom sheet.
        activity.presenter.notifyPresenterOfSaveItemBottomSheetClick()
        shadowOf(Looper.getMainLooper()).idle()

        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FamilyOrganizer")
        // listFiles returns null when the folder does not exist, and the !! then fails the test.
        assertTrue(folder.listFiles()!!.any { it.name.startsWith("fo_") && it.name.endsWith(".jpeg") && it.length() > 0 })
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).broadcastIntents.last().action)
    }
}
