/*
 * Checks that picking a stock background photo that had been marked deleted, then confirming,
 * brings it back. The photo is saved with markDeleted set, AddPhotoActivity is built with no
 * extras, the photo is tapped through the presenter and the check button is clicked.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.os.Looper
import android.widget.ImageView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddPhotoActivityTest {

    @Test
    fun selectedRemovedStockPhotoIsRestored() {
        val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
        val removed = BackgroundPhoto()
        removed.imageName = "photo1"
        removed.markDeleted = 1
        // saveModel returns the new row's id, which finds the photo in the adapter's list and
        // later among the photos that are not deleted.
        val id = db.saveModel(removed)
        // PhotoActivity starts it without extras.
        val activity = Robolectric.buildActivity(AddPhotoActivity::class.java).setup().get()
        val position = activity.adapter.backgroundPhotoList.indexOfFirst { it._id == id }

        // A tap on the photo in the grid, then the check button.
        activity.presenter.notifyPresenterOfImageClick(position, true)
        activity.findViewById<ImageView>(R.id.toolbarCheckButtonImageView).performClick()
        // Idling the main looper runs the work the click posted before the database and the result
        // code are checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(db.allBackgroundPhotosNotDeleted.any { it._id == id })
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
