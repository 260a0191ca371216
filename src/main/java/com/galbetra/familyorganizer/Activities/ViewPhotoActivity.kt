/*
 * Displays one photo full screen as the view side of a presenter pair. It forwards lifecycle
 * events and clicks to ViewPhotoPresenter and exposes members the presenter drives: the header
 * visibility, the shown bitmap and two dialogs. Saving goes through a bottom sheet whose first row
 * is reported back to the presenter.
 */
package com.galbetra.familyorganizer.Activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.galbetra.familyorganizer.Presenter.ViewPhotoPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog

class ViewPhotoActivity : AppCompatActivity() {
    lateinit var presenter: ViewPhotoPresenter

    /**
     * Looks the header up on every access, so it works only after setContentView in onCreate;
     * values are View visibility constants.
     */
    var headerVisibility: Int
        get() {
            val headerContainer = findViewById<RelativeLayout>(R.id.headerContainer)
            return headerContainer.visibility
        }
        set(headerVisibility) {
            val headerContainer = findViewById<RelativeLayout>(R.id.headerContainer)
            headerContainer.visibility = headerVisibility
        }

    /**
     * Returns null when the image view holds no drawable or a non-bitmap one; assigning null is
     * ignored, so the current image stays.
     */
    var imageViewBitmap: Bitmap?
        get() {
            val imageView = findViewById<ImageView>(R.id.imageView)
            val bitmapDrawable = imageView.drawable as? BitmapDrawable
            return bitmapDrawable?.bitmap
        }
        set(bitmap) {
            if (bitmap != null) {
                val imageView = findViewById<ImageView>(R.id.imageView)
                imageView.setImageBitmap(bitmap)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_photo)

        // The presenter must exist before onResume calls into it; it receives this activity as its
        // view.
        presenter = ViewPhotoPresenter(this)
        overridePendingTransition(R.anim.animator_slide_up, R.anim.animator_hold)
    }

    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOfOnResumeCompleted()
    }

    fun closeButton(v: View) {
        presenter.notifyPresenterOfCloseButtonClicked()
    }

    fun saveButton(v: View) {
        presenter.notifyPresenterOfSaveButtonClicked()
    }

    fun imageViewClick(v: View) {
        presenter.notifyPresenterOfImageViewClicked()
    }

    fun showSaveBottomSheet() {
        val fittedBottomSheetDialog = FittedBottomSheetDialog(this)
        // Rows come from the presenter's bottomSheetArray, and taps arrive in
        // bottomSheetClickListener by row index.
        fittedBottomSheetDialog.show(presenter.bottomSheetArray, null, bottomSheetClickListener)
    }

    fun showSuccessDialog() {
        val alertBuilder = AlertDialog.Builder(this)
        alertBuilder.setTitle(getString(R.string.file_saved))
        val okAlertDialog = alertBuilder.create()
        okAlertDialog.setButton(getString(R.string.ok),
                                DialogInterface.OnClickListener { dialog, id -> dialog.cancel() })
        okAlertDialog.show()
    }

    val bottomSheetClickListener = object: FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(position: Int) {
            // Only the first row acts; taps on any other row are ignored.
            if (position == 0) {
                presenter.notifyPresenterOfSaveItemBottomSheetClick()
            }
        }
    }

    override fun finish() {
        super.finish()
        // Called after super.finish() so the slide-down exit replaces the default transition,
        // reversing the slide-up from onCreate.
        overridePendingTransition(R.anim.animator_hold, R.anim.animator_slide_down)
    }
}
