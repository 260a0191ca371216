/*
 * Covers the two ways PhotoActivity changes the stored backgrounds: adding a photo from a file and
 * removing a stock photo. Both tests call the activity's presenter or option listener directly, in
 * place of the gallery result and the bottom sheet tap. They then idle the main looper so queued
 * work runs. Finally they check the activity's photosAddedIds or photosDeletedIds and the
 * BackgroundPhoto records in DBDataSource.
 */
package com.galbetra.familyorganizer.Activities

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PhotoActivityTest {

    @Test
    fun photoFromTheGalleryIsSavedAsABackground() {
        // MainActivity starts it (forResult 5) without extras.
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        // A real 60 by 40 solid blue PNG is written into cacheDir, so the presenter receives a
        // file it can decode. PNG is lossless, so the quality of 100 has no effect.
        val photo = File(activity.cacheDir, "background.png")
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // The gallery's answer reaches the presenter as onActivityResult passes it on.
        activity.photoActivityPresenter.notifyPresenterOfPhotoReceived(Uri.fromFile(photo))
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one id is recorded for the single photo received.
        assertEquals(1, activity.photosAddedIds.size)
        val db = DBDataSource.getInstance(activity)
        // single throws if the added id matches no undeleted record, or more than one.
        val saved = db.allBackgroundPhotosNotDeleted.single { it._id == activity.photosAddedIds[0] }
        // The record must also have image data stored for it, not just a row.
        assertTrue(db.getBackgroundPhotoDataForBackgroundPhoto(saved) != null)
    }

    @Test
    fun removedStockPhotoIsMarkedDeleted() {
        val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
        // More than the three photos that are always kept; the oldest one goes last in the grid.
        repeat(3) { db.saveModel(BackgroundPhoto().apply { imageName = "photo1" }) }
        val oldest = BackgroundPhoto()
        oldest.imageName = "photo1"
        // Date(0) is the Unix epoch, which makes this record the oldest.
        oldest.createdGMT = Date(0)
        val id = db.saveModel(oldest)
        val activity = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        // The record's index in the adapter's list is the position passed to the presenter. It is
        // -1 if the record is not listed.
        val position = activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.indexOfFirst { it._id == id }

        // A tap on the photo, then "Remove Photo" in its bottom sheet.
        activity.photoActivityPresenter.notifyPresenterOfPhotoClick(position)
        // The option listener is called directly with position 0, rather than through a view in
        // the sheet.
        activity.mImageItemOptionClickListener.onItemClicked(0)
        shadowOf(Looper.getMainLooper()).idle()

        // The removed photo stays in the database, listed among the deleted records, rather than
        // being erased.
        assertTrue(db.allBackgroundPhotosDeleted.any { it._id == id })
        // Only this one id is reported as deleted.
        assertEquals(listOf(id), activity.photosDeletedIds)
    }
}
