/*
 * Drives the background-photo screen. It loads the photos not marked deleted from the database,
 * resolves each one to a bundled drawable URI or a stored thumbnail, and hands the list to the
 * activity's recycler adapter. A tap through notifyPresenterOfPhotoClick stores the activity's
 * positionToBeDeleted, and onPhotoDeleted depends on that value being set first. Deletion either
 * removes the last item at once or slides the following items back and removes the item when the
 * first animation ends. Ids of added and removed photos build up in the activity's collections and
 * are returned in a result intent when back is pressed.
 */
package com.galbetra.familyorganizer.Presenter

import android.animation.Animator
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.PhotoActivity
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.Model2.BackgroundPhotoData
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateDataGenerator

import java.io.FileNotFoundException
import java.util.Date

class PhotoPresenter(val activity: PhotoActivity) {

    val localDataSource = LocalDataSource.getInstance(activity.applicationContext)
    val dbDataSource = DBDataSource.getInstance(activity.applicationContext)

    fun notifyPresenterOfOnResumeCompleted() {
        setupBackgroundPhotos()
    }

    private fun setupBackgroundPhotos() {
        // sortByDescending reorders the list in place, so the newest createdGMT comes first and
        // the adapter receives that same list object.
        val backgroundPhotos = dbDataSource.allBackgroundPhotosNotDeleted
        backgroundPhotos.sortByDescending { it.createdGMT }
        for (photo in backgroundPhotos) {
            // A non-empty imageName marks a stock photo named after a drawable resource. An empty
            // name marks a user photo whose pixels live in database attachments.
            if (photo.imageName != "") {
                try {
                    val uri = Uri.parse(
                        String.format(
                            "android.resource://%s/drawable/%s",
                            activity.applicationContext.packageName,
                            photo.imageName
                        )
                    )
                    photo.setStockPhotoUri(uri)
                } catch (e: FileNotFoundException) {
                    photo.setDrawable(BitmapFactory.decodeResource(activity.resources, R.drawable.photo1))
                }
            } else {
                val data = dbDataSource.getBackgroundPhotoDataForBackgroundPhoto(photo)
                val bitmap = dbDataSource.getThumbnailImageAttachment(data)
                // A user photo with no thumbnail gets neither data nor a drawable, but it still
                // stays in the list.
                if (bitmap != null) {
                    photo.setBackgroundPhotoData(data)
                    photo.setDrawable(bitmap)
                }
            }
        }
        // The adapter's list is replaced as a whole, so a full data-set refresh follows instead of
        // per-item notifications.
        activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList = backgroundPhotos
        activity.backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
    }

    fun onPhotoDeleted() {
        // With three or fewer photos the deletion is refused and a dialog is shown. Dismissing
        // that dialog redraws the list through notifyPresenterOfMinimumPhotoDismissal.
        if (activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.size <= 3) {
            activity.showMinimumPhotoDialog()
        } else if (activity.positionToBeDeleted == activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.size - 1) {
            handlePhotoDatabaseInteraction(activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList[activity.positionToBeDeleted!!])
            activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.removeAt(activity.positionToBeDeleted!!)
            activity.backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
        } else {
            // Slide each following item one slot back into the place of the item before it
            for (i in 0..8) {
                // Offsets 0 to 8 give nine pairs: the item at position+i+1 is moved onto the slot
                // at position+i. When the following item has no laid-out view holder, the animate
                // chain yields null and nothing starts.
                val currentImageView =
                    activity.findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView)
                        .findViewHolderForLayoutPosition(
                            activity.positionToBeDeleted!! + i
                        )?.itemView
                val swappedImageView =
                    activity.findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView)
                        .findViewHolderForLayoutPosition(
                            activity.positionToBeDeleted!! + i + 1
                        )?.itemView

                val animationView =
                    activity.findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView)
                        .findViewHolderForLayoutPosition(
                            activity.positionToBeDeleted!! - i
                        )?.itemView

                // These views are set back to full opacity because they may have been dimmed
                // around the tapped item. The views before the deleted position, reached through
                // position-i, are reset too.
                currentImageView?.alpha = 1.0f
                swappedImageView?.alpha = 1.0f

                animationView?.alpha = 1.0f

                // The offset is the target slot's coordinate minus the moving view's coordinate.
                // For example, current x 300 and swapped x 600 move the view by -300, one slot to
                // the left.
                val viewPropertyAnimatorCompat = swappedImageView?.animate()
                    ?.translationXBy(
                        calculateXDiffFromCentreView(
                            swappedImageView, currentImageView!!
                        )
                    )
                    ?.translationYBy(
                        calculateYDiffFromCentreView(
                            swappedImageView, currentImageView
                        )
                    )

                // Only the animation of the item right after the deleted one carries the listener.
                // This makes the database delete and the list removal run once rather than nine
                // times.
                if (i == 0) {
                    viewPropertyAnimatorCompat?.setListener(deletePhotoAnimatorListener)
                }

                viewPropertyAnimatorCompat?.start()
            }
        }
    }

    /**
     * When that first slide ends, the photo is deleted and removed, and notifyItemRemoved lets the
     * recycler settle the remaining items. The bounds check skips the removal if the position no
     * longer falls inside the list.
     */
    private val deletePhotoAnimatorListener = object : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            if (activity.positionToBeDeleted!! < activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.size) {
                handlePhotoDatabaseInteraction(activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList[activity.positionToBeDeleted!!])
                activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.removeAt(activity.positionToBeDeleted!!)
                activity.backgroundPhotoRecyclerAdapter.notifyItemRemoved(activity.positionToBeDeleted!!)
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {
        }
    }

    /**
     * A stock photo row is kept: it is flagged with markDeleted = 1, restamped with the current
     * time, and saved. A user photo's data is taken from the object, or looked up when absent. Its
     * attachments are removed before that data row, and the photo row is deleted last. In both
     * cases the id is recorded as deleted.
     */
    fun handlePhotoDatabaseInteraction(backgroundPhoto: BackgroundPhoto) {
        if (backgroundPhoto.imageName != "") {
            backgroundPhoto.markDeleted = 1
            backgroundPhoto.createdGMT = Date()
            dbDataSource.saveModel(backgroundPhoto)
        } else {
            val photoData = backgroundPhoto.getBackgroundPhotoData()
                ?: dbDataSource.getBackgroundPhotoDataForBackgroundPhoto(backgroundPhoto)
            if (photoData != null) {
                dbDataSource.removeAllAttachments(photoData)
                dbDataSource.deleteModel(photoData)
            }
            dbDataSource.deleteModel(backgroundPhoto)
        }
        activity.photosDeletedIds.add(backgroundPhoto._id)
    }

    private fun calculateXDiffFromCentreView(swappedImageView: View, currentImageView: View): Float {
        return currentImageView.x - swappedImageView.x
    }

    private fun calculateYDiffFromCentreView(swappedImageView: View, currentImageView: View): Float {
        return currentImageView.y - swappedImageView.y
    }

    fun notifyPresenterOfPhotoReceived(bitmapUri: Uri?) {
        // Nothing is saved when rotateImage returns null.
        val originalBitmap = PhotoMgr.rotateImage(activity, bitmapUri)
        val creationTime = Date()
        if (originalBitmap != null) {
            val backgroundPhoto = BackgroundPhoto()
            backgroundPhoto.createdGMT = creationTime

            val photoData = BackgroundPhotoData()
            // The photo is saved first, so the id returned by saveModel can be stored as
            // photoData.photoId. The data row is then saved to get the _id that the attachments
            // are stored against.
            photoData.photoId = dbDataSource.saveModel(backgroundPhoto)
            photoData.createdGMT = creationTime
            photoData._id = dbDataSource.saveModel(photoData)

            // The full image and its thumbnail are stored and cached. The blurred crop, sized from
            // mainGrayAreaHeightInPx, is stored without caching.
            dbDataSource.saveAttachmentIntoDBAndCache(photoData, "imageData", "thumbnailData", originalBitmap)
            val blurredBitmap =
                DateDataGenerator.cropAndBlurBitmapForBackground(
                    activity.applicationContext, originalBitmap, localDataSource.mainGrayAreaHeightInPx
                )
            dbDataSource.saveAttachmentIntoDBWithoutCache(photoData, "imageDataBlur", blurredBitmap)

            activity.photosAddedIds.add(backgroundPhoto._id)
        }
    }

    val addOptions = arrayOf("Take Photo", "Choose from Library", "Default Photos")
    val deleteOptions = arrayOf("Remove Photo")
    val deleteAndViewOptions = arrayOf("Remove Photo", "View Photo")

    fun notifyPresenterOfAddTapped() {
        // Counts only stock photos, meaning those with a non-empty imageName. The plain option
        // list appears only when the count exactly equals TOTAL_NUMBER_OF_DEFAULT_PHOTOS; any
        // other count shows the variant with the background option.
        val totalPhotosInList =
            activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList.count { it.imageName != "" }

        if (totalPhotosInList == TOTAL_NUMBER_OF_DEFAULT_PHOTOS) {
            activity.displayImageOptions()
        } else
            activity.displayImageOptionsWithBackgroundOption()
    }

    final val TOTAL_NUMBER_OF_DEFAULT_PHOTOS = 32

    fun notifyPresenterOfBackgroundPhotosBottomSheetClick() {
        activity.startAddPhotosActivity()
    }

    fun notifyPresenterOfBackButtonPressed() {
        // These are the activity's own collections, and they are changed in place. Any deleted id
        // that still appears in the adapter list is dropped, so the result reports only photos
        // actually gone.
        val photoIdsDeleted = activity.photosDeletedIds
        val photoIdsAdded = activity.photosAddedIds

        for (photo in activity.backgroundPhotoRecyclerAdapter.backgroundPhotoList) {
            val filteredIds = photoIdsDeleted.filter { photo._id == it }
            filteredIds.forEach { photoIdsDeleted.remove(it) }
        }

        val updatedIdsArray = photoIdsDeleted.toTypedArray()
        val newStringCollection = photoIdsAdded.toTypedArray()

        val intent = Intent()
            .putExtra("removed background photos", updatedIdsArray)
            .putExtra("added background photos", newStringCollection)

        // This only sets the result; finishing the activity is left to the caller.
        activity.setResult(Activity.RESULT_OK, intent)
    }

    fun notifyPresenterOfTakePhoto() {
        // When the permission is missing, it is requested and nothing else happens. Otherwise the
        // camera is launched, and the URI it returns is stored in the activity's tempPhotoUri.
        if (!PermissionManager.checkCameraPermission(activity.applicationContext)) {
            PermissionManager.requestCameraPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_CAMERA)
        } else {
            activity.tempPhotoUri =
                PhotoMgr.takePictureWithCamera(activity, PermissionManager.REQUEST_CODE_FOR_CAMERA)
        }
    }

    fun notifyPresenterOfChooseFromLibrary() {
        if (!PermissionManager.checkReadDataPermission(activity.applicationContext)) {
            PermissionManager.requestReadDataPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY)
        } else {
            PhotoMgr.selectPhotoFromGallery(activity, PermissionManager.REQUEST_CODE_FOR_GALLERY)
        }
    }

    fun notifyPresenterOfRatePositive() {
        // A positive answer sets both the rated flag and the per-session flag. A negative answer
        // at 249 sets only the per-session flag.
        localDataSource.hasRated = true
        localDataSource.hasShownRateDuringThisSession = true

        activity.startGoogleRateActivity()
    }

    fun notifyPresenterOfRateNegative() {
        localDataSource.hasShownRateDuringThisSession = true
    }

    fun notifyPresenterOfEnterAnimationCompleted() {
        if (DateDataGenerator.shouldShowRateAppDialog(activity.applicationContext, R.string.rate_photos_key)) {
            activity.showRateDialog()
        }
    }

    fun notifyPresenterOfMinimumPhotoDismissal() {
        activity.backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
    }

    fun notifyPresenterOfPhotoClick(adapterPosition: Int) {
        // A user photo with a data id gets the sheet offering both remove and view. A stock photo,
        // or one without loaded data, gets the remove-only sheet. Either way the position is kept
        // for onPhotoDeleted.
        val backgroundPhotoModel = activity.notifyViewToGetItemAtPostion(adapterPosition)
        if (backgroundPhotoModel != null) {
            val backgroundPhotoId = backgroundPhotoModel.getBackgroundPhotoData()?._id
            if (backgroundPhotoModel.imageName == "" && backgroundPhotoId != null) {
                activity.showRemoveAndViewPhotoBottomSheet(backgroundPhotoId)
            } else {
                activity.showRemovePhotoBottomSheet()
            }

            activity.dimAllNeighbouringViews(adapterPosition)
            activity.positionToBeDeleted = adapterPosition
        }
    }
}
