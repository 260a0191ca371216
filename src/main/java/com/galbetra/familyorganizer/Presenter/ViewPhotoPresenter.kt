/*
 * Drives the full-screen photo viewer. On resume it shows the image named by the launching intent,
 * either from a uri or, when only a document id is given, loaded asynchronously from the database,
 * and sets the title. A tap on the image toggles the header. Saving goes from the save button to a
 * bottom sheet whose item writes the current bitmap as a JPEG under the public Pictures folder,
 * then notifies the media scanner and shows a success dialog.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import com.galbetra.familyorganizer.Activities.ViewPhotoActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.getBitmap
import com.galbetra.familyorganizer.utils.BitmapLoadListener
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference

class ViewPhotoPresenter(val activity: ViewPhotoActivity) {

    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)
    val bottomSheetArray = arrayOf(activity.getString(R.string.save_library))


    fun notifyPresenterOfOnResumeCompleted() {
        val imageUri = activity.intent.getStringExtra("uri")
        val needsRotation = activity.intent.getBooleanExtra("uri_needs_rotation", false)
        var title = activity.intent.getStringExtra("title")
        val documentId = activity.intent.getStringExtra("id")
        // A uri extra takes precedence over a document id; with neither, the image view is left as
        // it is.
        if (imageUri == null && documentId != null) {
            // Load the bitmap from the database
            val reference  = WeakReference<ViewPhotoActivity> (activity)
            dbDataSource.getBitmapForViewPhotoFromDocument(documentId, object : BitmapLoadListener {
                override fun onFailure(error: String) {}

                override fun onCompleted(bitmap: Bitmap) {
                    reference.get()?.apply {
                        // The bitmap is assigned through runOnUiThread so the view is touched on
                        // the main thread whichever thread completes the load.
                        runOnUiThread {
                            imageViewBitmap = bitmap
                        }
                    }
                }

            })
        } else if (imageUri != null) {
            val uri = Uri.parse(imageUri)
            // This path decodes synchronously on the calling thread, and a null bitmap leaves the
            // current image in place.
            val bitmap = if (needsRotation) PhotoMgr.rotateImage(activity.applicationContext, uri) else uri.getBitmap(activity)
            bitmap?.let {
               activity.imageViewBitmap = bitmap
            }
        }

        if (title != null) {
            val titleTextView = activity.findViewById<TextView>(R.id.titleTextView)
            titleTextView.text = title
        }



    }

    fun notifyPresenterOfImageViewClicked() {
        // Any state other than VISIBLE, such as GONE, switches to VISIBLE.
        if (activity.headerVisibility == View.VISIBLE)
            activity.headerVisibility = View.INVISIBLE
        else activity.headerVisibility = View.VISIBLE
    }

    fun notifyPresenterOfCloseButtonClicked() {
        activity.finish()
    }

    fun notifyPresenterOfSaveButtonClicked() {
        activity.showSaveBottomSheet()
    }

    fun notifyPresenterOfSaveItemBottomSheetClick() {
        val bitmap = activity.imageViewBitmap
        // Without write permission this call only requests it and saves nothing.
        if (!PermissionManager.checkWriteDataPermission(activity)) {
            PermissionManager.requestWriteDataPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_WRITE_GALLERY)

        } else if (bitmap != null) {
            // WRITE DATA TO MEDIA FEATURE
            val root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString()
            val myDir = File("$root/FamilyOrganizer")
            if (!myDir.exists()) myDir.mkdirs()
            // The millisecond timestamp gives each save its own name, such as fo_<millis>.jpeg.
            val fname = "fo_" + System.currentTimeMillis() + ".jpeg"
            val file = File(myDir, fname)
            if (file.exists()) file.delete()
            try {
                // use closes the stream even if compress throws; the block yields compress's
                // result, which is false when encoding at quality 90 fails.
                val saved = FileOutputStream(file).use { out ->
                    val compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                    out.flush()
                    compressed
                }
                if (!saved) return
            } catch (e: Throwable) {
                // A failed save is neither scanned nor reported as a success
                return
            }
            val contentUri = Uri.fromFile(file)
            // The scan broadcast lets the new file show up in the device gallery.
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri)
            activity.sendBroadcast(mediaScanIntent)
            activity.showSuccessDialog()
        }
    }
}
