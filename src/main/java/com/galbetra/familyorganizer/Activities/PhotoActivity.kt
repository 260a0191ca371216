/*
 * Shows a three-column grid of background photos and acts as the view for a PhotoPresenter, which
 * makes the decisions. Lifecycle events, bottom-sheet picks, permission grants and camera or
 * gallery results are each forwarded to the presenter through notifyPresenterOf calls. The
 * presenter calls back into the public methods here to open dialogs, bottom sheets, the add screen
 * or the store rating page. The presenter is lateinit and is built in onCreate, so it must exist
 * before any of these callbacks arrive.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.galbetra.familyorganizer.Adapters.BackgroundPhotoRecyclerAdapter
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Managers.PhotoMgr
import com.galbetra.familyorganizer.Model2.BackgroundPhoto
import com.galbetra.familyorganizer.Presenter.PhotoPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CenteredSmoothScrollGridLayoutManager
import com.galbetra.familyorganizer.utils.DeleteItemBottomSheetListener
import com.galbetra.familyorganizer.utils.FittedBottomSheetAdapter
import com.galbetra.familyorganizer.utils.FittedBottomSheetDialog
import com.galbetra.familyorganizer.utils.SLViewUtils

class PhotoActivity : AppCompatActivity() {

    lateinit var photoActivityPresenter: PhotoPresenter
    /**
     * Passed unchanged to the presenter when a camera result arrives, and kept in the instance
     * state so it survives recreation. It may still be null.
     */
    var tempPhotoUri: Uri? = null
    lateinit var backgroundPhotoRecyclerAdapter: BackgroundPhotoRecyclerAdapter
    lateinit var displayMetrics: DisplayMetrics
    var positionToBeDeleted: Int? = null

    var photosDeletedIds: MutableList<String> = mutableListOf()
    var photosAddedIds: MutableList<String> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key must match the one written in onSaveInstanceState.
        tempPhotoUri = savedInstanceState?.getParcelable("tempPhotoUri")
        setContentView(R.layout.activity_photo)


        setSupportActionBar(findViewById(R.id.photoToolbar))
        // The action bar's own title is blanked so the activity title appears only in the custom
        // toolbar TextView.
        supportActionBar?.title = ""
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
        displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Created before the grid is set up; onResume and onEnterAnimationComplete forward to it.
        photoActivityPresenter = PhotoPresenter(this)
        setupRecyclerView()

        // Slide-in transition, mirrored by the reverse slide in finish.
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("tempPhotoUri", tempPhotoUri)
    }

    override fun onResume() {
        super.onResume()
        photoActivityPresenter.notifyPresenterOfOnResumeCompleted()
    }

    private fun setupRecyclerView() {
        // Change animations are turned off below so the many notifyDataSetChanged calls rebind
        // items without cross-fading them.
        findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView).layoutManager = CenteredSmoothScrollGridLayoutManager(this, 3)
        backgroundPhotoRecyclerAdapter = BackgroundPhotoRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView).adapter = backgroundPhotoRecyclerAdapter
        (findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    /**
     * Click handler that takes the tapped View; it runs the default back handling, which by
     * default finishes the activity and so reaches the finish override.
     */
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    fun displayImageOptions() {
        FittedBottomSheetDialog(this).show(
                arrayOf("Take Photo", "Choose from Library"),
                null,
                displayImageBottomSheetClickListener
        )
    }

    /**
     * Uses the same listener as displayImageOptions, so index 2 can only be picked when the
     * presenter's addOptions has a third entry.
     */
    fun displayImageOptionsWithBackgroundOption() {
        FittedBottomSheetDialog(this).show(
                photoActivityPresenter.addOptions,
                null,
                displayImageBottomSheetClickListener
        )
    }

    val displayImageBottomSheetClickListener = object : FittedBottomSheetDialog.FittedBottomSheetInterface {
        override fun onClick(postion: Int) {
            // Index 0 is camera, 1 is library and 2 is the background-photo sheet; any other index
            // is ignored.
            when (postion) {
                0 -> photoActivityPresenter.notifyPresenterOfTakePhoto()
                1 -> photoActivityPresenter.notifyPresenterOfChooseFromLibrary()
                2 -> photoActivityPresenter.notifyPresenterOfBackgroundPhotosBottomSheetClick()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PermissionManager.PERMISSION_REQUEST_CODE_CAMERA -> {
                // A value of 0 is PackageManager.PERMISSION_GRANTED. An empty result array, as
                // from a cancelled request, gives null, so nothing happens. On a grant, the action
                // that needed the permission is retried.
                if (grantResults.firstOrNull() == 0) {
                    photoActivityPresenter.notifyPresenterOfTakePhoto()
                }
            }
            PermissionManager.PERMISSION_REQUEST_CODE_READ_GALLERY -> {
                if (grantResults.firstOrNull() == 0) {
                    photoActivityPresenter.notifyPresenterOfChooseFromLibrary()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Cancelled or failed results are dropped without notifying the presenter.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                PermissionManager.REQUEST_CODE_FOR_CAMERA -> {
                    // The camera result is identified by the stored tempPhotoUri; the returned
                    // data intent is not read.
                    photoActivityPresenter.notifyPresenterOfPhotoReceived(tempPhotoUri)
                }
                PermissionManager.REQUEST_CODE_FOR_GALLERY -> {
                    val uri = data?.data
                    // A gallery result without a Uri gets a toast instead of reaching the
                    // presenter.
                    if (uri == null) {
                        Toast.makeText(this, getString(R.string.unable_to_load_photo), Toast.LENGTH_SHORT).show()
                        return
                    }
                    photoActivityPresenter.notifyPresenterOfPhotoReceived(uri)
                }
            }
        }
    }

    // Fades out the items around the given position after scrolling to it
    fun dimAllNeighbouringViews(position: Int) {
        // Starts a smooth scroll and, 50 ms later, fades the nearby items to alpha 0.16. The loop
        // covers position-11 through position+7 because until excludes its end. For position 5,
        // that range is -6..12: negatives are skipped, and 5 is left as it is, so items 0-4 and
        // 6-12 are dimmed. Positions without a laid-out view holder are skipped by the null-safe
        // chain.
        findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView)?.smoothScrollToPosition(position)
        Handler(mainLooper).postDelayed({
            // The callback can run after the activity has started finishing, so it stops there.
            if (this.isFinishing) return@postDelayed
            for (dimPosition in position - 11 until position + 8) {
                if (dimPosition < 0) continue
                if (dimPosition == position) continue
                findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView)?.findViewHolderForLayoutPosition(dimPosition)?.itemView?.animate()?.alpha(0.16f)?.start()
            }
        }, 50)

    }

    /**
     * Click handler that takes the tapped View.
     */
    fun addTapped(v: View) {
        photoActivityPresenter.notifyPresenterOfAddTapped()

    }

    fun startAddPhotosActivity() {
        val intent = Intent(this, AddPhotoActivity::class.java)
        startActivity(intent)
    }

    override fun finish() {
        // The presenter is told before super.finish, so every finish path reports it, including
        // back presses.
        photoActivityPresenter.notifyPresenterOfBackButtonPressed()
        super.finish()
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right)
    }

    override fun onEnterAnimationComplete() {
        super.onEnterAnimationComplete()
        photoActivityPresenter.notifyPresenterOfEnterAnimationCompleted()
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of its buttons. Each button
     * forwards the choice and then dismisses.
     */
    fun showRateDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.rate_title))
        builder.setMessage(getString(R.string.rate_message))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.rate_positive) { dialog, which ->
            photoActivityPresenter.notifyPresenterOfRatePositive()
            dialog.dismiss()
        }
        builder.setNegativeButton(R.string.rate_negative) { dialog, _ ->
            photoActivityPresenter.notifyPresenterOfRateNegative()
            dialog.dismiss()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    fun startGoogleRateActivity() {
        SLViewUtils.startGoogleRateActivity(this)
    }

    fun showMinimumPhotoDialog() {
        val builder = AlertDialog.Builder(this, R.style.RateAlertDialog)
        builder.setTitle(getString(R.string.photo_minimum_title))
        builder.setMessage(getString(R.string.photo_minimum_message))
        builder.setCancelable(false)
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        // The OK button dismisses the dialog, so the presenter is notified through this listener
        // and not from the button.
        builder.setOnDismissListener {
            photoActivityPresenter.notifyPresenterOfMinimumPhotoDismissal()
        }
        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    fun notifyViewToGetItemAtPostion(adapterPosition: Int): BackgroundPhoto? {
        // Out-of-range positions, such as -1 for an item no longer in the adapter, return null
        // instead of throwing.
        return if (adapterPosition < 0 || adapterPosition >= backgroundPhotoRecyclerAdapter.backgroundPhotoList.size) {
            null
        } else {
            backgroundPhotoRecyclerAdapter.backgroundPhotoList[adapterPosition]
        }
    }

    val mImageItemOptionClickListener = object : FittedBottomSheetAdapter.ItemClickListener {
        override fun onItemClicked(position: Int) {
            // Index 0 deletes through the presenter and then rebinds the grid. Index 1 only
            // rebinds. Other indices are ignored.
            when (position) {
                0 -> {
                    photoActivityPresenter.onPhotoDeleted()
                    backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
                }
                1 -> backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
            }
        }

    }

    val cancelClickListener = object : DeleteItemBottomSheetListener {
        override fun onDeleteItem() {
            backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
        }
    }


    fun showRemoveAndViewPhotoBottomSheet(viewPhotoId: String) {
        // The returned dialog also rebinds the grid on dismissal, so the grid refreshes however
        // the sheet closes.
        PhotoMgr.showRemoveAndViewPhotoBottomSheet(
                this,
                photoActivityPresenter.deleteAndViewOptions,
                mImageItemOptionClickListener,
                cancelClickListener,
                viewPhotoId,
                "Photo"
        ).setOnDismissListener {
            backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
        }
    }

    fun showRemovePhotoBottomSheet() {
        // Same as showRemoveAndViewPhotoBottomSheet, but without the view option or a photo id.
        PhotoMgr.showRemovePhotoBottomSheet(
                this,
                photoActivityPresenter.deleteOptions,
                mImageItemOptionClickListener,
                cancelClickListener
        ).setOnDismissListener {
            backgroundPhotoRecyclerAdapter.notifyDataSetChanged()
        }
    }
}
