/*
 * Shows the agenda as a vertical RecyclerView and manages a "today" button that slides in when the
 * list is scrolled away from the activity's current day and slides out when it comes back near it.
 * Once the host activity exists, onActivityCreated loads the two slide animations, sets up the
 * adapter, sticky header decoration and scroll listener, and then the button's click handler.
 * Clicks go to the activity's presenter. The public scroll and notify methods let outside code
 * move the list and report inserts and removals in the adapter's data. Every view is looked up
 * through requireView(), so these methods work only while the fragment's view exists.
 */
package com.galbetra.familyorganizer.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.babynursingkotlin.utils.HeaderItemDecoration
import com.galbetra.familyorganizer.Activities.AgendaActivity
import com.galbetra.familyorganizer.Adapters.AgendaAdapter
import com.galbetra.familyorganizer.R

class AgendaListFragment : Fragment() {

    /**
     * Loaded in onActivityCreated before the scroll listener is installed, because the listener
     * and the scroll methods play them on the today button.
     */
    private lateinit var slideUp: Animation
    private lateinit var slideDown: Animation

    /**
     * Set in initRecycler, so calling the notify methods before onActivityCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: AgendaAdapter
    lateinit var layoutManager: LinearLayoutManager
    /**
     * Host activity, set by a cast in onActivityCreated. It supplies dayPosition, the index of
     * today's item used by the listener and the scroll methods, and the presenter.
     */
    lateinit var agendaActivity: AgendaActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.agenda_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The cast throws ClassCastException if any other activity hosts this fragment, and every
        // later step reads dayPosition or the presenter from it.
        agendaActivity = activity as AgendaActivity

        slideUp = AnimationUtils.loadAnimation(agendaActivity, R.anim.animator_slide_up)
        slideDown = AnimationUtils.loadAnimation(agendaActivity, R.anim.animator_slide_down)

        // The animations are loaded first because the scroll listener installed here plays them.
        initRecycler()
        initListeners()
    }

    private fun initRecycler() {
        layoutManager = LinearLayoutManager(agendaActivity)

        requireView().findViewById<RecyclerView>(R.id.agendaRecycler).layoutManager = layoutManager
        adapter = AgendaAdapter(agendaActivity)
        requireView().findViewById<RecyclerView>(R.id.agendaRecycler).adapter = adapter

        // The cast requires AgendaAdapter to implement HeaderItemDecoration.StickyHeaderInterface;
        // otherwise it throws ClassCastException here.
        requireView().findViewById<RecyclerView>(R.id.agendaRecycler).addItemDecoration(HeaderItemDecoration(requireView().findViewById<RecyclerView>(R.id.agendaRecycler), adapter as HeaderItemDecoration.StickyHeaderInterface))
        requireView().findViewById<RecyclerView>(R.id.agendaRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Returns RecyclerView.NO_POSITION when no item is fully visible.
                // findViewByPosition then yields null and this update is skipped.
                var firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()

                val firstVisibleView = layoutManager.findViewByPosition(firstVisibleItem)
                if (firstVisibleView != null) {
                    // Item views are tagged with their day position
                    val position = firstVisibleView.getTag().toString().toInt()
                    // Hides the button while the top item lies between seven positions before
                    // today and one after it. For dayPosition 30 that is positions 23 to 31, while
                    // 22 or 32 makes it show. The tag must parse as an Int, or toInt throws.
                    if (position >= (agendaActivity.dayPosition - 7) && (position <= (agendaActivity.dayPosition + 1))) {
                        // The visibility checks make each animation play once per change of state
                        // instead of on every scroll callback.
                        if (requireView().findViewById<ImageView>(R.id.todayAgenda).getVisibility() != View.GONE) {
                            requireView().findViewById<ImageView>(R.id.todayAgenda).startAnimation(slideDown)
                            requireView().findViewById<ImageView>(R.id.todayAgenda).setVisibility(View.GONE)
                        }
                    } else {
                        if (agendaActivity.dayPosition == position) {
                            requireView().findViewById<ImageView>(R.id.todayAgenda).setVisibility(View.GONE)
                        }
                        if (requireView().findViewById<ImageView>(R.id.todayAgenda).getVisibility() != View.VISIBLE) {
                            requireView().findViewById<ImageView>(R.id.todayAgenda).startAnimation(slideUp)
                            requireView().findViewById<ImageView>(R.id.todayAgenda).setVisibility(View.VISIBLE)
                        }
                    }
                }
            }
        })
    }

    //region Listeners

    fun initListeners() {
        // The click is handed, together with this fragment, to the activity's presenter instead of
        // scrolling here.
        requireView().findViewById<ImageView>(R.id.todayAgenda).setOnClickListener { agendaActivity.agendaPresenter.notifyPresenterOfTodayClick(this@AgendaListFragment) }
    }

    //endregion

    //region Public methods

    fun scrollToTodayPosition() {
        val mLayoutManager = requireView().findViewById<RecyclerView>(R.id.agendaRecycler).getLayoutManager() as LinearLayoutManager
        val firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition()
        // When today is at or above the top item, smoothScrollToPosition scrolls up and brings it
        // in at the top. When it is below, a plain scroll would stop as soon as it appears at the
        // bottom, so a LinearSmoothScroller with SNAP_TO_START pulls it up to the top. In both
        // branches the button slides out at once.
        if (firstVisible >= agendaActivity.dayPosition) {
            requireView().findViewById<RecyclerView>(R.id.agendaRecycler).smoothScrollToPosition(agendaActivity.dayPosition)
            requireView().findViewById<ImageView>(R.id.todayAgenda).startAnimation(slideDown)
            requireView().findViewById<ImageView>(R.id.todayAgenda).setVisibility(View.GONE)
        } else {
            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(agendaActivity) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            smoothScroller.targetPosition = agendaActivity.dayPosition
            val mLayoutManager = requireView().findViewById<RecyclerView>(R.id.agendaRecycler).getLayoutManager() as LinearLayoutManager
            mLayoutManager.startSmoothScroll(smoothScroller)
            requireView().findViewById<ImageView>(R.id.todayAgenda).startAnimation(slideDown)
            requireView().findViewById<ImageView>(R.id.todayAgenda).setVisibility(View.GONE)
        }
    }

    /**
     * Makes the same direction-based choice as scrollToTodayPosition for any position, but leaves
     * the today button to the scroll listener.
     */
    fun scrollToPosition(position: Int) {
        val mLayoutManager = requireView().findViewById<RecyclerView>(R.id.agendaRecycler).getLayoutManager() as LinearLayoutManager
        val firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstVisible >= position) {
            requireView().findViewById<RecyclerView>(R.id.agendaRecycler).smoothScrollToPosition(position)
        } else {
            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(agendaActivity) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            smoothScroller.targetPosition = position
            val mLayoutManager = requireView().findViewById<RecyclerView>(R.id.agendaRecycler).getLayoutManager() as LinearLayoutManager
            mLayoutManager.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * Jumps to the position without animation. When the target lies below the top item, the jump
     * only brings it into view, so a SNAP_TO_START smooth scroll follows to align it with the top.
     */
    fun setPosition(position: Int) {
        val mLayoutManager = requireView().findViewById<RecyclerView>(R.id.agendaRecycler).layoutManager as LinearLayoutManager
        val firstVisible = mLayoutManager.findFirstCompletelyVisibleItemPosition()
        if (firstVisible >= position) {
            requireView().findViewById<RecyclerView>(R.id.agendaRecycler).scrollToPosition(position)
        } else {
            requireView().findViewById<RecyclerView>(R.id.agendaRecycler).scrollToPosition(position)
            val smoothScroller: RecyclerView.SmoothScroller = object : LinearSmoothScroller(agendaActivity) {
                override fun getVerticalSnapPreference(): Int {
                    return SNAP_TO_START
                }
            }
            smoothScroller.targetPosition = position
            val mLayoutManager = requireView().findViewById<RecyclerView>(R.id.agendaRecycler).getLayoutManager() as LinearLayoutManager
            mLayoutManager.startSmoothScroll(smoothScroller)
        }
    }

    /**
     * Reports items prepended at index 0. For example, 7 days added in front shift every existing
     * position up by 7. The adapter's data must already hold them.
     */
    fun agendaDateBeforeDataInsert(insertedItemSize: Int) {
        adapter.notifyItemRangeInserted(0, insertedItemSize)
    }

    /**
     * Reports items appended after the existing ones. With currentSize 30 and insertedItemSize 7,
     * the new items occupy positions 30 to 36.
     */
    fun agendaDateAfterDataInsert(currentSize: Int, insertedItemSize: Int) {
        adapter.notifyItemRangeInserted(currentSize, insertedItemSize)
    }

    /**
     * Reports one removed item; every later position shifts down by one.
     */
    fun agendaDateDataRemove(position: Int) {
        adapter.notifyItemRemoved(position)
    }

    //endregion
}
