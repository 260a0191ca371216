/*
 * Hosts a horizontally paging list of week models shown in landscape, and hands the decisions to a
 * MainLandscapePresenter. The activity forwards onResume, onPause, creation completion, device
 * orientation readings and page swipes to the presenter. The presenter calls back into the public
 * methods to fill the list, show the month, toggle the spinner, turn the orientation listener on
 * or off, or finish with a result Intent. The presenter, adapter, listener and handler are all set
 * up before notifyPresenterOfOnCreateCompleted runs. The adapter's weekLandscapeModelList is the
 * shared state: getMainOutterRecyclerItem reads it, and the two list-update methods rewrite it.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.OrientationEventListener
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.LandscapeOutterRecyclerAdapter
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Model2.WalletCategory
import com.galbetra.familyorganizer.Models.WeekLandscapeModel
import com.galbetra.familyorganizer.Presenter.MainLandscapePresenter
import com.galbetra.familyorganizer.R

class MainLandscapeActivity : AppCompatActivity() {

    lateinit var presenter: MainLandscapePresenter
    lateinit var handler: Handler
    lateinit var mOrientationListener: OrientationEventListener
    lateinit var outterAdapter: LandscapeOutterRecyclerAdapter
    var familyMemberMap: Map<String, FamilyMember> = mutableMapOf()
    var walletCategoryMap: Map<String, WalletCategory> = mutableMapOf()
    var currentOrientation = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_landscape)

        // Created first, because the orientation listener enabled in
        // setupOrientationChangeListener calls the presenter from its callbacks.
        presenter = MainLandscapePresenter(this)
        initOutterRecycler()
        setupOrientationChangeListener()

        handler = Handler(Looper.getMainLooper())

        overridePendingTransition(R.anim.fade_in_short, R.anim.fade_out_short)
        presenter.notifyPresenterOfOnCreateCompleted()
    }

    override fun onResume() {
        super.onResume()
        presenter.notifyPresenterOfOnResume()
    }

    override fun onPause() {
        super.onPause()
        presenter.notifyPresenterOfOnPause()
    }
    //region orientation listener
    private fun setupOrientationChangeListener() {
        mOrientationListener = object : OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(orientation: Int) {
                presenter.notifyPresenterOfOrientationChange(orientation)
            }
        }

        // The listener is enabled only when the device can report orientation; otherwise it stays
        // disabled and the presenter gets no orientation events.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable()
        } else {
            mOrientationListener.disable()
        }
    }

    fun notifyViewToDisableOrientationListener() {
        mOrientationListener.disable()
    }

    fun notifyViewToEnableOrientationListener() {
        mOrientationListener.enable()
    }
    //endregion

    //region outter recycler
    private fun initOutterRecycler() {
        findViewById<RecyclerView>(R.id.outterWeeklyRecyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        outterAdapter = LandscapeOutterRecyclerAdapter(this)
        findViewById<RecyclerView>(R.id.outterWeeklyRecyclerView).adapter = outterAdapter

        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.outterWeeklyRecyclerView))

        findViewById<RecyclerView>(R.id.outterWeeklyRecyclerView).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // This is -1 while no item is fully on screen, for example partway through a
                // swipe, so such scroll events are ignored.
                val position = layoutManager.findFirstCompletelyVisibleItemPosition()
                if(position==-1) return
                // Only a positive dx counts as moving right; a dx of 0 or less is reported as a
                // move left.
                if (dx > 0) {
                    presenter.notifyPresenterOfMainPageChangeRight(position)
                } else {
                    presenter.notifyPresenterOfMainPageChangeLeft(position)
                }
            }
        })
    }

    fun getMainOutterRecyclerItem(position: Int): WeekLandscapeModel? {
        // Out-of-range positions give null instead of throwing. With 5 items, both -1 and 5 return
        // null.
        return if(position<0 || position>=outterAdapter.weekLandscapeModelList.size) null
        else outterAdapter.weekLandscapeModelList[position]
    }
    //endregion

    fun updateDisplayDate(currentWeekModel: WeekLandscapeModel) {
        findViewById<TextView>(R.id.monthTextView).text = currentWeekModel.month
    }

    fun setSpinnerVisibilty(visibility: Int) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = visibility
    }

    fun completeActivity(intent: Intent) {
        setResult(Activity.RESULT_OK, intent)
        // setResult must come before finish so the caller receives the Intent.
        finish()
    }

    fun notifyViewToUpdateInitialLoadedLists(
        addedListRight: MutableList<WeekLandscapeModel>,
        addedListLeft: MutableList<WeekLandscapeModel>,
        initialDay: WeekLandscapeModel
    ) {

        // Expects the list to already hold one placeholder at index 0, as set by
        // notifyViewToUpdateInitialEmptyList; on an empty list this set throws.
        outterAdapter.weekLandscapeModelList[0] = initialDay
        outterAdapter.notifyItemChanged(0)

        outterAdapter.weekLandscapeModelList.addAll(addedListRight)
        // The right-hand weeks are appended after the single initial item, so they start at
        // adapter position 1.
        outterAdapter.notifyItemRangeInserted(1, addedListRight.size)

        // The left-hand weeks are inserted at the front after the right side, which shifts the
        // initial day. With 3 left and 4 right weeks, the initial day ends at index 3 of 8.
        outterAdapter.weekLandscapeModelList.addAll(0, addedListLeft)
        outterAdapter.notifyItemRangeInserted(0, addedListLeft.size)

        setSpinnerVisibilty(View.GONE)
    }

    fun notifyViewToUpdateInitialEmptyList(initialItemList: MutableList<WeekLandscapeModel>) {
        // The adapter now holds the presenter's list object itself, not a copy, so later changes
        // to that list are seen by the adapter.
        outterAdapter.weekLandscapeModelList = initialItemList
        outterAdapter.notifyDataSetChanged()
    }

    companion object {
        val RETURN_SELECTED_DATE = "return_selected_date"
        val RETURN_SELECTED_ID = "return_selected_id"
        val RETURN_DATA_MODEL_TYPE = "return_selected_data_model_type"
    }
}
