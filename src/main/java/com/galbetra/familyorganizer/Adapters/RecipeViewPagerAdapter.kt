/*
 * Backs a two-page ViewPager of recipe lists. Each page inflates the same tab layout with a
 * vertical list and gets a new RecipeRecyclerViewAdapter. That adapter is stored on the activity
 * as recipeStarAdapter for page 0 or recipeAlphabetAdapter for page 1. The page view is itself the
 * key object, which isViewFromObject and destroyItem rely on.
 */
package com.galbetra.familyorganizer.Adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

import com.galbetra.familyorganizer.Activities.RecipeActivity
import com.galbetra.familyorganizer.R

class RecipeViewPagerAdapter(val activity: RecipeActivity) : PagerAdapter() {
    override fun getCount(): Int {
        // The count is fixed at two, and any position other than 0 is built as the second page.
        return 2
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // An identity check is enough because instantiateItem returns the page view itself as the
        // key.
        return view === obj
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(activity)
                .inflate(R.layout.tab_recipe, container, false) as ViewGroup
        val recipeRecycler = view.findViewById<RecyclerView>(R.id.recipeRecycler)
        recipeRecycler.layoutManager = LinearLayoutManager(activity)
        if (position == 0) {
            activity.recipeStarAdapter = RecipeRecyclerViewAdapter(activity)
            view.findViewById<RecyclerView>(R.id.recipeRecycler).adapter = activity.recipeStarAdapter
            container.addView(view)
        } else {
            activity.recipeAlphabetAdapter = RecipeRecyclerViewAdapter(activity)
            view.findViewById<RecyclerView>(R.id.recipeRecycler).adapter = activity.recipeAlphabetAdapter
            container.addView(view)
            // Only the second page notifies the presenter, and it does so after its adapter is
            // assigned. Each time the pager recreates that page, the activity gets a fresh adapter
            // and the presenter is notified again.
            activity.recipePresenter.notifyPresenterOfTabsCreation()
        }

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Only the view is removed. The activity field still references that page's adapter until
        // the page is instantiated again.
        container.removeView(obj as View)
    }
}
