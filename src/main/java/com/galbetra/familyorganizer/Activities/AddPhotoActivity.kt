/*
 * Shows a screen with a three-column grid of background photos and a toolbar check button, and
 * hands user actions to AddPhotoPresenter. onCreate builds the views, creates the presenter, then
 * sets up the RecyclerView adapter and the click listener. Only after that does it tell the
 * presenter that setup is complete, so the adapter already exists when the presenter is notified.
 * The screen slides in from the right on entry and slides back the other way when it finishes.
 */
package com.galbetra.familyorganizer.Activities

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.galbetra.familyorganizer.Adapters.AddBackgroundPhotoRecyclerAdapter
import com.galbetra.familyorganizer.Presenter.AddPhotoPresenter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.CenteredSmoothScrollGridLayoutManager

class AddPhotoActivity : AppCompatActivity() {
    lateinit var displayMetrics: DisplayMetrics

    lateinit var adapter: AddBackgroundPhotoRecyclerAdapter

    lateinit var presenter: AddPhotoPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_photo)
        setSupportActionBar(findViewById(R.id.photoToolbar))
        val actionBar = supportActionBar
        actionBar?.title = ""
        // The action bar title is blanked so the activity title appears only in the custom toolbar
        // TextView.
        findViewById<TextView>(R.id.toolbarTitleTextView).text = title
        displayMetrics = DisplayMetrics()
        // Screen metrics are filled in before the presenter and adapter are built, so they are
        // already set during setup.
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        presenter = AddPhotoPresenter(this)
        initRecycler()
        initListeners()
        overridePendingTransition(R.anim.animator_slide_from_right, R.anim.animator_slide_left);
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    private fun initRecycler() {
        // The grid shows three columns per row.
        findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView).layoutManager = CenteredSmoothScrollGridLayoutManager(this as Context, 3)
        adapter = AddBackgroundPhotoRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView).adapter = adapter
        (findViewById<RecyclerView>(R.id.backgroundPhotosRecyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.toolbarCheckButtonImageView).setOnClickListener {
            presenter.notifyPresenterOfCheckClick()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    fun onBackPressed(v: View) {
        super.onBackPressed()
    }

    override fun finish() {
        super.finish()
        // The reverse slide is applied on every finish, whichever caller triggers it.
        overridePendingTransition(R.anim.animator_slide_from_left, R.anim.animator_slide_right);
    }

}
