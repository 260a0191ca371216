/*
 * Shows month summaries as a horizontal, one-page-at-a-time RecyclerView and passes scrolls, arrow
 * taps and lifecycle events to WalletSummaryPresenter. The presenter calls back in to replace or
 * extend the month list, scroll to a page, and show or hide the arrows and content containers at
 * the top, center and bottom positions. The adapter's walletMonthModelList is the shared state:
 * this fragment reads it and inserts into it directly. The current page is always taken as the
 * layout manager's first completely visible position. onCreateView must build the presenter and
 * the recycler before it reports creation complete.
 */
package com.galbetra.familyorganizer.Fragments

import android.content.Context
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.WalletActivity
import com.galbetra.familyorganizer.Adapters.WalletOutterRecyclerAdapter
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.Model2.FamilyMember
import com.galbetra.familyorganizer.Models.WalletMonthModel
import com.galbetra.familyorganizer.Presenter.WalletSummaryPresenter
import com.galbetra.familyorganizer.R

import java.util.Date

class WalletSummaryFragment : Fragment() {
    /**
     * Stays false until the first onScrolled callback. That first callback, whatever its dx, only
     * sets this flag and is not forwarded to the presenter.
     */
    var recyclerInitialized = false
    lateinit var outterSummaryRecyclerView: RecyclerView
    lateinit var walletOutterLinearLayoutManager: LinearLayoutManager
    lateinit var walletOutterRecyclerAdapter: WalletOutterRecyclerAdapter
    lateinit var detector: GestureDetectorCompat
    var currentOutterPosition = 0
    lateinit var walletSummaryPresenter: WalletSummaryPresenter
    lateinit var familyMemberMap: Map<String, FamilyMember>

    val outterScrollListener1 =
        object : RecyclerView.OnScrollListener() {
            // Runs on every scroll frame, so the presenter can receive the same index many times.
            // A positive dx picks the right-hand notification and anything else picks the
            // left-hand one. For example, dx=12 at index 5 calls Right(5), while dx=0 calls
            // Left(5). A NO_POSITION index after initialization is dropped.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val firstCompleteVisibleIndex: Int = walletOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
                if (firstCompleteVisibleIndex != RecyclerView.NO_POSITION && recyclerInitialized ) {
                    if (dx > 0) {
                        walletSummaryPresenter.notifyPresenterOfSummaryPageChangeRight(firstCompleteVisibleIndex)
                    } else {
                        walletSummaryPresenter.notifyPresenterOfSummaryPageChangeLeft(firstCompleteVisibleIndex)
                    }
                } else if (!recyclerInitialized) {
                    // The first scroll event only marks the recycler as initialized
                    recyclerInitialized = true
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The presenter has to exist before the recycler listeners fire and before
        // notifyPresenterOfOnCreateComplete below.
        walletSummaryPresenter = WalletSummaryPresenter(this)
        // attachToRoot is false because the Fragment attaches the returned view itself.
        val inflatedView = inflater.inflate(R.layout.tab_summary_wallet, container, false)
        initRecyclers(inflatedView)
        initClickListeners(inflatedView)
        walletSummaryPresenter.notifyPresenterOfOnCreateComplete()
        return inflatedView
    }

    private fun initRecyclers(rootView: View) {
        outterSummaryRecyclerView = rootView.findViewById<RecyclerView>(R.id.horizontalSummaryViewPager)
        // The host activity must be a WalletActivity, or this cast throws.
        walletOutterRecyclerAdapter = WalletOutterRecyclerAdapter(activity as WalletActivity, this)
        walletOutterLinearLayoutManager = LinearLayoutManager(activity?.applicationContext,LinearLayoutManager.HORIZONTAL, false)
        // This detector gets its events only from onItemTouchListener, which is registered on the
        // next line.
        detector = GestureDetectorCompat((activity as Context), RecyclerViewOnGestureListener())
        outterSummaryRecyclerView.addOnItemTouchListener(onItemTouchListener)
        outterSummaryRecyclerView.adapter = walletOutterRecyclerAdapter
        outterSummaryRecyclerView.layoutManager = walletOutterLinearLayoutManager
        // Snapping makes each fling settle on exactly one month, so the first completely visible
        // item is the page on screen.
        PagerSnapHelper().attachToRecyclerView(outterSummaryRecyclerView)
        outterSummaryRecyclerView.addOnScrollListener(outterScrollListener1)
    }

    private fun initClickListeners(rootView: View) {
        // All three views share one listener, so the presenter cannot tell which of them was
        // tapped.
        rootView.findViewById<ImageView>(R.id.walletSummaryArrowLeftCenter).setOnClickListener(onArrowTapped)
        rootView.findViewById<ImageView>(R.id.walletSummaryArrowRightCenter).setOnClickListener(onArrowTapped)
        rootView.findViewById<RelativeLayout>(R.id.verticalSummaryViewPager).setOnClickListener(onArrowTapped)
    }

    override fun onResume() {
        super.onResume()
        walletSummaryPresenter.notifyPresenterOfOnResume()
    }

    /**
     * A null list is ignored entirely. An out-of-range position still applies the new list but
     * skips scrolling. For example, with size 3, position 3 replaces the data without moving.
     */
    fun updateModelListDataAndPosition(walletMonthModelList:List<WalletMonthModel>?, newScrollToPostion: Int, smoothScrollEnabled: Boolean) {
        if (walletMonthModelList != null) {
            walletOutterRecyclerAdapter.setWalletMonthModelList(walletMonthModelList)
            walletOutterRecyclerAdapter.notifyDataSetChanged()
            if (newScrollToPostion >= 0 && newScrollToPostion < walletMonthModelList.size) {
                if (smoothScrollEnabled) {
                    outterSummaryRecyclerView.smoothScrollToPosition(newScrollToPostion)
                } else {
                    outterSummaryRecyclerView.scrollToPosition(newScrollToPostion)
                }
            }
        }
    }
    
    /**
     * Sets the left part and jumps to the center, then appends the right part as an insertion so
     * the view stays on the center page. The range starts at indexOfCenterDate+1, which matches
     * the appended items only when the center is the last item of leftList. For example, a
     * leftList of 7 with center 6 puts rightList at 7 onward.
     */
    fun updateInitialModelListData(leftList: List<WalletMonthModel>, indexOfCenterDate: Int, rightList: List<WalletMonthModel>) {
        walletOutterRecyclerAdapter.setWalletMonthModelList(leftList)

        walletOutterRecyclerAdapter.notifyDataSetChanged()
        outterSummaryRecyclerView.scrollToPosition(indexOfCenterDate)
        walletOutterRecyclerAdapter.walletMonthModelList.addAll(rightList)
        walletOutterRecyclerAdapter.notifyItemRangeInserted(indexOfCenterDate+1, rightList.size)
    }

    /**
     * Bounds-checked lookup that returns null for any position outside the adapter list.
     */
    fun getSummaryOutterRecyclerItem(position: Int): WalletMonthModel? {
        if (position >= 0 && position < walletOutterRecyclerAdapter.walletMonthModelList.size) {
            return walletOutterRecyclerAdapter.walletMonthModelList[position]
        }
        return null
    }

    /**
     * Returns RecyclerView.NO_POSITION when no item is fully visible, for example partway through
     * a scroll.
     */
    fun getOutterRecyclerDisplayPosition(): Int {
        return walletOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    /**
     * Only delegates to the default onScroll. The detector's result is discarded in
     * onInterceptTouchEvent anyway.
     */
    private inner class RecyclerViewOnGestureListener: GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            e1: MotionEvent?,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return super.onScroll(e1, e2, distanceX, distanceY)
        }
    }

    /**
     * Animated scroll. setPosition below jumps without animation.
     */
    fun scrollToPosition(postion: Int) {
        outterSummaryRecyclerView.smoothScrollToPosition(postion)
    }

    fun setPosition(postion: Int) {
        outterSummaryRecyclerView.scrollToPosition(postion)
    }

    /**
     * Unlike the overload that takes a position, this one checks only for NO_POSITION and not for
     * the list size.
     */
    fun getSummaryOutterRecyclerItem(): WalletMonthModel? {
        val firstCompleteVisibleIndex = walletOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
        return if (firstCompleteVisibleIndex != RecyclerView.NO_POSITION) {
            walletOutterRecyclerAdapter.walletMonthModelList[firstCompleteVisibleIndex]
        } else {
            null
        }
    }

    /**
     * Gives the same result as getOutterRecyclerDisplayPosition.
     */
    fun getSummaryOutterRecyclerDisplayPostion(): Int {
        return walletOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    private val onArrowTapped = View.OnClickListener {
        walletSummaryPresenter.notifyPresenterOfArrowClick()
    }

    /**
     * Uses view!!, so it may only be called while the fragment's view exists. Enum values other
     * than the three handled leave every arrow unchanged.
     */
    fun setLeftArrowVisibility(newVisibility: Int, textViewPosition: AppConstants.TextViewPosition) {
        when (textViewPosition) {
            AppConstants.TextViewPosition.TOP -> {
                view!!.findViewById<ImageView>(R.id.walletSummaryArrowLeftTop).setVisibility(newVisibility)
            }
            AppConstants.TextViewPosition.CENTER -> {
                view!!.findViewById<ImageView>(R.id.walletSummaryArrowLeftCenter).setVisibility(newVisibility)
            }
            AppConstants.TextViewPosition.BOTTOM -> {
                view!!.findViewById<ImageView>(R.id.walletSummaryArrowLeftBottom).setVisibility(newVisibility)
            }
            else -> {}
        }
    }

    /**
     * Shows or hides one of the three content containers, chosen by position, and follows the same
     * view!! precondition as the arrow setters.
     */
    fun setContainerVisibility(newVisibility: Int, textViewPosition: AppConstants.TextViewPosition) {
        when (textViewPosition) {
            AppConstants.TextViewPosition.TOP -> {
                view!!.findViewById<RelativeLayout>(R.id.verticalSummaryContentTop).setVisibility(newVisibility)
            }
            AppConstants.TextViewPosition.CENTER -> {
                view!!.findViewById<RelativeLayout>(R.id.verticalSummaryContentCenter).setVisibility(newVisibility)
            }
            AppConstants.TextViewPosition.BOTTOM -> {
                view!!.findViewById<RelativeLayout>(R.id.verticalSummaryContentBottom).setVisibility(newVisibility)
            }
            else -> {}
        }
    }

    /**
     * Mirror of setLeftArrowVisibility for the right-hand arrows.
     */
    fun setRightArrowVisibility(newVisibility: Int, textViewPosition: AppConstants.TextViewPosition) {
        when (textViewPosition) {
            AppConstants.TextViewPosition.TOP -> {
                view!!.findViewById<ImageView>(R.id.walletSummaryArrowRightTop).setVisibility(newVisibility)
            }
            AppConstants.TextViewPosition.CENTER -> {
                view!!.findViewById<ImageView>(R.id.walletSummaryArrowRightCenter).setVisibility(newVisibility)
            }
            AppConstants.TextViewPosition.BOTTOM -> {
                view!!.findViewById<ImageView>(R.id.walletSummaryArrowRightBottom).setVisibility(newVisibility)
            }
            else -> {}
        }
    }
    /**
     * Returns the date of the page on screen, or null while no page is fully visible.
     */
    fun getCurrentSummaryDate(): Date? {
        val firstCompVisibleIndex = walletOutterLinearLayoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstCompVisibleIndex != RecyclerView.NO_POSITION) {
            return walletOutterRecyclerAdapter.walletMonthModelList[firstCompVisibleIndex].date
        }
        return null
    }

    /**
     * Each touch is passed to the detector, but returning false keeps the RecyclerView handling
     * scrolls and flings. Because it never intercepts, the onTouchEvent override here is not
     * invoked.
     */
    val onItemTouchListener: RecyclerView.OnItemTouchListener = object : RecyclerView.OnItemTouchListener {
        override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
            detector.onTouchEvent(e)
            return false
        }
        override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
    }

    /**
     * The insertion is posted to the UI queue, which keeps the change out of any scroll callback
     * or layout pass that may be running. RecyclerView rejects adapter change notifications made
     * during those.
     */
    fun updateWalletModelAtPosition(walletMonthModelListAddOn: List<WalletMonthModel>?, positionStart: Int) {
        walletMonthModelListAddOn?.let {
            outterSummaryRecyclerView.post(Runnable {
                // Skips the update once the fragment is detached or its activity is finishing.
                if (activity != null && !this@WalletSummaryFragment.requireActivity().isFinishing) {
                    val backingCollection = walletOutterRecyclerAdapter.walletMonthModelList
                    // Items are inserted only when the backing list is an ArrayList; otherwise the
                    // add-on list is dropped.
                    if (backingCollection is ArrayList<*>) {
                        // A start position of -1 appends the items to the end
                        if (positionStart == -1) {
                            // For example, 12 existing items plus 6 appended items are reported as
                            // an insertion at 12 for 6, which covers indices 12 to 17.
                            val startingItemCount = backingCollection.size
                            backingCollection.addAll(walletMonthModelListAddOn)
                            walletOutterRecyclerAdapter.notifyItemRangeInserted(startingItemCount, walletMonthModelListAddOn.size)
                        } else {
                            // Inserting at 0 prepends the new items and shifts every existing
                            // index by their count. A start position larger than the list size
                            // throws.
                            backingCollection.addAll(positionStart, walletMonthModelListAddOn)
                            walletOutterRecyclerAdapter.notifyItemRangeInserted(positionStart, walletMonthModelListAddOn.size)
                        }
                    }
                }
            })
        }
    }

    /**
     * get throws if indexOfCenterDate is outside the list. The presenter computes the totals for
     * this month and the visibility of both center arrows.
     */
    fun updateInitialSummaryHeader(indexOfCenterDate: Int) {
        val walletMonthModel = walletOutterRecyclerAdapter.walletMonthModelList.get(indexOfCenterDate)
        setContainerVisibility(View.VISIBLE, AppConstants.TextViewPosition.CENTER)
        walletSummaryPresenter.updateTotalSummaryData(walletMonthModel)
        setLeftArrowVisibility(walletSummaryPresenter.getVisiblityForLeftArrow(walletMonthModel), AppConstants.TextViewPosition.CENTER)
        setRightArrowVisibility(walletSummaryPresenter.getVisibilityForRightArrow(walletMonthModel), AppConstants.TextViewPosition.CENTER)
    }
}
