/*
 * Offers photo actions for the app's screens: bottom-sheet menus for removing or viewing a photo,
 * launching the camera or gallery for a result, opening ViewPhotoActivity, and loading a bitmap
 * upright from its EXIF orientation. The menu builders wrap the caller's listeners, show a
 * FittedBottomSheetDialog and return it. Every method that starts another activity first sets
 * StartApp.mustBypassPasscodeActivity to true so the passcode screen does not cover it. Camera and
 * gallery results come back later through the caller activity's onActivityResult with the given
 * request code.
 */
package com.galbetra.familyorganizer.Managers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.galbetra.familyorganizer.Activities.ViewPhotoActivity
import com.galbetra.familyorganizer.getBitmap
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.StartApp
import com.galbetra.familyorganizer.utils.DeleteItemBottomSheetListener
import com.galbetra.familyorganizer.utils.FittedBottomSheetAdapter
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

import java.io.File
import java.io.IOException

object PhotoMgr {
    @JvmStatic
    fun showRemovePhotoBottomSheet(
        mContext: Context,
        list: Array<String>,
        listener: FittedBottomSheetAdapter.ItemClickListener,
        deleteItemBottomSheetListener: DeleteItemBottomSheetListener
    ): FittedBottomSheetDialog {
        // Only position 0 of the sheet is forwarded to the caller; taps on other rows do nothing
        // here.
        val fittedBottomSheetInterface =
            FittedBottomSheetDialog.FittedBottomSheetInterface { postion ->
                when (postion) {
                    0 -> {
                        listener.onItemClicked(postion)
                    }
                }
            }
        // Wrapper that only forwards the delete callback, so the dialog never holds the caller's
        // listener directly.
        val deleteItemBottomSheetListenerInternal: DeleteItemBottomSheetListener =
            object : DeleteItemBottomSheetListener {
                override fun onDeleteItem() {
                    deleteItemBottomSheetListener.onDeleteItem()
                }
            }
        val fittedBottomSheetDialog = FittedBottomSheetDialog(mContext)
        fittedBottomSheetDialog.show(
            list,
            null,
            fittedBottomSheetInterface,
            deleteItemBottomSheetListenerInternal
        )

        // Returned so the caller can dismiss or keep a handle on the open sheet.
        return fittedBottomSheetDialog
    }

    @JvmStatic
    fun showRemoveAndViewPhotoBottomSheet(
        mContext: Context,
        list: Array<String>,
        listener: FittedBottomSheetAdapter.ItemClickListener,
        deleteItemBottomSheetListener: DeleteItemBottomSheetListener,
        id: String?,
        title: String
    ): FittedBottomSheetDialog {
        // Position 0 is forwarded as is; position 1 opens the viewer and then also forwards 1, so
        // the caller hears about both taps.
        val fittedBottomSheetInterface =
            FittedBottomSheetDialog.FittedBottomSheetInterface { postion ->
                when (postion) {
                    0 -> {
                        listener.onItemClicked(postion)
                    }
                    1 -> {
                        // With a null id the viewer is skipped, but listener.onItemClicked(1)
                        // still runs.
                        if (id != null) {
                            showViewImageActivity(mContext, id, title)
                        }
                        listener.onItemClicked(postion)
                    }
                }
            }
        val deleteItemBottomSheetListenerInternal: DeleteItemBottomSheetListener =
            object : DeleteItemBottomSheetListener {
                override fun onDeleteItem() {
                    deleteItemBottomSheetListener.onDeleteItem()
                }
            }
        val fittedBottomSheetDialog = FittedBottomSheetDialog(mContext)
        fittedBottomSheetDialog.show(
            list,
            null,
            fittedBottomSheetInterface,
            deleteItemBottomSheetListenerInternal
        )

        return fittedBottomSheetDialog
    }

    /**
     * Returns the content Uri the camera will write the full-size photo to, or null when no camera
     * app can handle the intent or the temp file cannot be created; the caller must keep this Uri,
     * because the photo is read from it when the result arrives.
     */
    fun takePictureWithCamera(activity: Activity, requestCode: Int): Uri? {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent

        var photoUri: Uri? = null
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                // Any failure here leaves photoFile null, so no camera is launched and null is
                // returned.
                photoFile = createImageFile(activity.applicationContext)
            } catch (ignored: Exception) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Give permission for other apps to access uri
                photoUri = FileProvider.getUriForFile(
                    activity.applicationContext,
                    "com.galbetra.familyorganizer.export.provider",
                    photoFile
                )
                // With EXTRA_OUTPUT set, the camera app saves the picture into photoFile through
                // this Uri instead of returning only a thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                // Bypass passcode, so passcode activity will not overlay anything
                StartApp.mustBypassPasscodeActivity = true
                // The result for requestCode arrives after the camera activity closes
                ActivityCompat.startActivityForResult(
                    activity,
                    takePictureIntent,
                    requestCode,
                    null
                )
            }
        }
        return photoUri
    }

    // Create a temporary JPEG file in the app's external pictures directory
    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val imageFileName = "IMG"
        // getExternalFilesDir can return null when external storage is unavailable, and
        // createTempFile then falls back to the system temp directory.
        val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile adds a unique part between prefix and suffix, so each call yields a new
        // file such as IMG plus digits plus .jpg.
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * The context must be an AppCompatActivity, since it is cast to one to start the picker for a
     * result.
     */
    fun selectPhotoFromGallery(context: Context, requestCode: Int) {
        val galleryIntent = Intent(Intent.ACTION_PICK)
        galleryIntent.type = context.getString(R.string.intent_type_select_image)

        StartApp.mustBypassPasscodeActivity = true

        // The picker is only started when some activity can handle the pick intent; otherwise
        // nothing happens and no result arrives.
        if (SLViewUtils.doesImplicitActivityExist(context, galleryIntent)) {
            (context as AppCompatActivity).startActivityForResult(galleryIntent, requestCode)
        }
    }

    /**
     * Opens the viewer for an image given by Uri; uri_needs_rotation is passed on so
     * ViewPhotoActivity can decide whether to turn the image upright.
     */
    fun showViewImageActivity(context: Context, uri: Uri, title: String?, uriNeedsRotation: Boolean
    ) {
        val i = Intent(context, ViewPhotoActivity::class.java)
        i.putExtra("uri", uri.toString())
        i.putExtra("uri_needs_rotation", uriNeedsRotation)
        i.putExtra("title", title)

        StartApp.mustBypassPasscodeActivity = true
        context.startActivity(i)
    }

    /**
     * Opens the viewer for a stored photo by its id instead of a Uri; no rotation flag is sent in
     * this form.
     */
    fun showViewImageActivity(context: Context, id: String, title: String?) {
        val i = Intent(context, ViewPhotoActivity::class.java)
        i.putExtra("id", id)
        i.putExtra("title", title)

        StartApp.mustBypassPasscodeActivity = true
        context.startActivity(i)
    }

    /**
     * Reads the EXIF orientation from imageUri, loads the bitmap with getBitmap, and returns a
     * copy turned upright; returns null for a null Uri, a failed load, an out-of-memory error or
     * any other exception.
     */
    fun rotateImage(context: Context, imageUri: Uri?): Bitmap? {
        if (imageUri != null) {
            try {
                val input = context.contentResolver.openInputStream(imageUri)
                val ei: ExifInterface?
                if (input != null) ei =
                    input.use { ExifInterface(it) } else ei = null

                // ei is null when the stream could not be opened, so orientation is null too.
                val orientation = ei?.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )

                // Orientations other than the three rotations, such as NORMAL, flipped values or
                // null, keep rotate at 0, which gives an identity matrix.
                var rotate = 0
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                }

                val imageBitmap = getBitmap(imageUri, context)
                if (imageBitmap != null) {
                    val matrix = Matrix()
                    matrix.postRotate(rotate.toFloat())
                    // For ORIENTATION_ROTATE_90 and a 4000x3000 bitmap the matrix turns it 90
                    // degrees, and the result is 3000x4000; the last argument turns on bilinear
                    // filtering.
                    val rotatedBitmap = Bitmap.createBitmap(
                        imageBitmap, 0, 0,
                        imageBitmap.width, imageBitmap.height, matrix, true
                    )
                    return rotatedBitmap
                }
            } catch (oME: OutOfMemoryError) {
                // Fall through and return null
            } catch (ex: Exception) {
                // Fall through and return null
            }
        }

        return null
    }
}
