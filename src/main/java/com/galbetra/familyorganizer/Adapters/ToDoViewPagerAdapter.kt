package com.galbetra.familyorganizer.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.PagerAdapter
import com.galbetra.familyorganizer.Activities.TodoActivity
import com.galbetra.familyorganizer.R
import kotlinx.android.synthetic.main.recycler_todo.view.*

class ToDoViewPagerAdapter(val activity: TodoActivity): PagerAdapter() {

    //Instantiates page view on page layout
    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        //Inflates page view
        val pageView = LayoutInflater.from(activity).inflate(R.layout.recycler_todo, container, false) as ViewGroup

        // Position 0 is the first tab; any other position builds the second tab, which matches the
        // count of two.
        if (position == 0) {

            //Initiates appropriate data for tab one
            pageView.findViewById<TextView>(R.id.todoTypeTitle).text = activity.resources.getString(R.string.nothing_todo)
            pageView.todoRecycler.visibility = View.VISIBLE
            pageView.todoRecycler.layoutManager = LinearLayoutManager(activity)
            pageView.todoRecycler.adapter = activity.todoAdapter
            // The empty-state image and text start hidden, and the title text changes to match
            // each tab.
            pageView.blankToDoImage.visibility = View.GONE
            pageView.blankToDoText.visibility = View.GONE
            container.addView(pageView)

            activity.toDoPresenter.notifyPresenterOfTabOneCreation()

        } else {

            //Initiates appropriate data for tab two
            pageView.findViewById<TextView>(R.id.todoTypeTitle).text = activity.resources.getString(R.string.nothing_done)
            pageView.todoRecycler.visibility = View.VISIBLE
            pageView.todoRecycler.layoutManager = LinearLayoutManager(activity)
            pageView.todoRecycler.adapter = activity.todoCompletedAdapter
            pageView.blankToDoImage.visibility = View.GONE
            pageView.blankToDoText.visibility = View.GONE
            container.addView(pageView)
            activity.toDoPresenter.notifyPresenterOfTabTwoCreation()

        }

        return pageView

    }

    //Destroys page view
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the page view that instantiateItem returned.
        container.removeView(`object` as View)
    }

    //Returns number of pages
    override fun getCount(): Int {
        // Fixed at two, one for each branch in instantiateItem.
        return 2
    }

    //Returns is view from object
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Reference equality is enough because instantiateItem returns the page view itself as the
        // key.
        return view === `object`
    }
}
