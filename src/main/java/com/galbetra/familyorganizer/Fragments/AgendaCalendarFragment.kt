/*
 * Hosts the agenda's horizontally paged calendar RecyclerView and relays its events to the
 * presenter of the owning AgendaActivity. onCreateView inflates the view, builds the adapter and a
 * horizontal layout manager, then tells the presenter once the list has first been laid out.
 * setOutterAdapter attaches these, adds page snapping and reports each fully visible page with its
 * swipe direction. The other methods let callers announce inserted pages, jump or glide to a page,
 * toggle the two current-month arrows and fade the calendar in. They all read the lateinit fields,
 * so they throw if called before onCreateView.
 */
package com.galbetra.familyorganizer.Fragments

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.galbetra.familyorganizer.Activities.AgendaActivity
import com.galbetra.familyorganizer.Adapters.AgendaCalendarOutterRecyclerAdapter
import com.galbetra.familyorganizer.R

class AgendaCalendarFragment : Fragment()
{
    lateinit var outterRecyclerView : RecyclerView
    lateinit var outterRecyclerAdapter : AgendaCalendarOutterRecyclerAdapter
    lateinit var linearLayoutManager : LinearLayoutManager
    lateinit var currentView : View


    override fun onCreateView(
        inflater : LayoutInflater,
        container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View
    {
        currentView = inflater.inflate(R.layout.agenda_calendar_fragment, container, false)

        outterRecyclerView = currentView.findViewById(R.id.agendaOutterRecyclerView)

        // A plain cast, so this throws if the host is not an AgendaActivity; the callbacks below
        // use safe casts instead.
        outterRecyclerAdapter =
            AgendaCalendarOutterRecyclerAdapter(activity as AgendaActivity)

        // Built here but attached to the RecyclerView only in setOutterAdapter.
        linearLayoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Both init steps read currentView and outterRecyclerView, so they must follow the
        // assignments above.
        initCalendarRunnable()
        initListeners()
        return currentView
    }

    private fun initCalendarRunnable()
    {
        val treeObserver = outterRecyclerView.viewTreeObserver
        treeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener
        {
            override fun onGlobalLayout()
            {
                // Removing itself on the first call means the presenter hears about the drawn list
                // once, not on every later relayout.
                outterRecyclerView.viewTreeObserver
                    .removeOnGlobalLayoutListener(this)
                (activity as? AgendaActivity)?.agendaPresenter?.notifyPresenterOfOutterRecyclerDrawn(
                    this@AgendaCalendarFragment
                )
            }
        })
    }

    private fun initListeners()
    {
        // Both arrows send the same notification, so the presenter cannot tell which one was
        // tapped.
        getCurrentMonthLeftView().setOnClickListener {
            (activity as? AgendaActivity)?.agendaPresenter?.notifyPresenterOfCurrentMonthImageViewClick()
        }

        getCurrentMonthRightView().setOnClickListener {
            (activity as? AgendaActivity)?.agendaPresenter?.notifyPresenterOfCurrentMonthImageViewClick()
        }
    }

    /**
     * Run this only once per view: a second call makes attachToRecyclerView throw because a fling
     * listener is already set.
     */
    fun setOutterAdapter()
    {
        outterRecyclerView.layoutManager = linearLayoutManager
        outterRecyclerView.adapter = outterRecyclerAdapter

        // Settles each swipe or fling on a single page.
        val snapHelper = PagerSnapHelper()
        snapHelper.attachToRecyclerView(outterRecyclerView)

        outterRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener()
        {
            // Runs on every scroll step, so one swipe can notify the presenter several times while
            // a page stays fully visible.
            override fun onScrolled(recyclerView : RecyclerView, dx : Int, dy : Int)
            {
                // A dx of 0, as in the callback after a layout pass, takes the left branch.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // This is -1 while no page is fully on screen, such as midway between two pages.
                val position =
                    layoutManager.findFirstCompletelyVisibleItemPosition()

                //Only notify once an item is fully visible
                if (position != -1)
                {
                    //Swiped left
                    if (dx > 0)
                    {
                        (activity as? AgendaActivity)?.agendaPresenter?.notifyPresenterOfOutterPositionChangeRight(
                            position
                        )
                    }
                    //Swiped right
                    else
                    {
                        (activity as? AgendaActivity)?.agendaPresenter?.notifyPresenterOfOutterPositionChangeLeft(
                            position
                        )
                    }
                }
            }
        })

        // Forces a full bind now that the adapter is attached.
        outterRecyclerAdapter.notifyDataSetChanged()
    }

    // CALENDAR OUTTER RECYCLER VIEW
    fun calendarOutterRecyclerBeforeDataInsert(size : Int)
    {
        // Announces size pages at the front, positions 0 to size - 1; with size 12 the former
        // first page moves to position 12.
        outterRecyclerAdapter.notifyItemRangeInserted(
            0, size
        )
    }

    fun calendarOutterRecyclerAfterDataInsert(initialSize : Int, newSize : Int)
    {
        // The second argument is read as a count, so initialSize 12 and newSize 12 announce
        // appended positions 12 to 23.
        outterRecyclerAdapter.notifyItemRangeInserted(initialSize, newSize)
    }

    fun setPosition(position : Int)
    {
        // Jumps with no animation, unlike scrollToPosition below, which animates.
        outterRecyclerView.scrollToPosition(position)
    }

    fun scrollToPosition(position : Int)
    {
        outterRecyclerView.smoothScrollToPosition(position)
    }


    // CURRENT MONTH IMAGE VIEW
    fun getCurrentMonthLeftView() : ImageView
    {
        // Looks the view up again on each call instead of caching it.
        return currentView.findViewById(R.id.currentMonthLeftImageView)
    }

    fun getCurrentMonthRightView() : ImageView
    {
        return currentView.findViewById(R.id.currentMonthRightImageView)
    }


    // CURRENT MONTH IMAGE VISIBILITY
    fun getCurrentMonthLeftVisibility() : Int
    {
        // Values are View.VISIBLE, View.INVISIBLE or View.GONE.
        return currentView.findViewById<ImageView>(R.id.currentMonthLeftImageView).visibility
    }

    fun setCurrentMonthLeftVisibility(visibility : Int)
    {
        currentView.findViewById<ImageView>(R.id.currentMonthLeftImageView).visibility =
            visibility
    }

    fun getCurrentMonthRightVisibility() : Int
    {
        return currentView.findViewById<ImageView>(R.id.currentMonthRightImageView).visibility
    }

    fun setCurrentMonthRightVisibility(visibility : Int)
    {
        currentView.findViewById<ImageView>(R.id.currentMonthRightImageView).visibility =
            visibility
    }


    // Outter recycler view position
    fun getOutterRecyclerPosition() : Int
    {
        // This is -1 when no page is fully visible, for example during a swipe.
        return linearLayoutManager.findFirstCompletelyVisibleItemPosition()
    }

    fun setCalendarAlpha(amount : Float)
    {
        // This is the same view as outterRecyclerView, found again by id.
        currentView.findViewById<RecyclerView>(R.id.agendaOutterRecyclerView).alpha = amount
    }

    fun fadeInCalendar()
    {
        // With a single target value the animation starts from the current alpha, such as 0f set
        // by setCalendarAlpha, and ends fully opaque.
        val animator = ObjectAnimator.ofFloat(
            currentView.findViewById<RecyclerView>(R.id.agendaOutterRecyclerView),
            View.ALPHA, 1f)
        // The duration is in milliseconds.
        animator.setDuration(300)
        animator.start()
    }
}
