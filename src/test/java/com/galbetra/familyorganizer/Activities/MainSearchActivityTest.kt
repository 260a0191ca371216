/*
 * Drives the search screen end to end under Robolectric. Each test saves a model through the
 * DBDataSource singleton, launches MainSearchActivity, submits a query in its SearchView, then
 * polls until the adapter's filteredList holds the saved id. The first test lays out the
 * RecyclerView, clicks the matching row and checks the result intent. The second places a sticky
 * inside the date range stored in LocalDataSource. Results are polled rather than read at once:
 * each try idles the main looper, then sleeps, for at most 30 tries.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FilterSearch
import com.galbetra.familyorganizer.Model2.Recipe
import com.galbetra.familyorganizer.Model2.Sticky
import com.galbetra.familyorganizer.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainSearchActivityTest {

    @Test
    fun searchFindsARecipeAndReturnsItToMain() {
        val db = DBDataSource.getInstance(RuntimeEnvironment.getApplication())
        // The nanoTime suffix keeps the name unique, so a recipe saved earlier in the same JVM
        // cannot also match the query.
        val name = "Searchable stew ${System.nanoTime()}"
        val recipe = Recipe()
        recipe.recipeName = name
        // saveModel returns the new id, which is used both to find the row and as the id expected
        // in the result intent.
        val id = db.saveModel(recipe)
        val activity = Robolectric.buildActivity(MainSearchActivity::class.java).setup().get()

        // Passing true submits the query as well as setting the text.
        activity.findViewById<SearchView>(R.id.searchView).setQuery(name, true)
        val list = activity.findViewById<RecyclerView>(R.id.filterRecyclerView)
        // At most 30 rounds of idle plus a 100 ms sleep, about 3 seconds. The loop never fails on
        // its own: if the recipe never shows up, indexOfFirst below gives -1, and the !! on the
        // missing view holder throws.
        for (i in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.filteredRecyclerAdapter.filteredList.any { it is Recipe && it._id == id }) break
            Thread.sleep(100)
        }
        // Robolectric does not lay views out by itself. Without this measure and layout, no view
        // holders are bound and findViewHolderForAdapterPosition returns null. At 1080 by 1920,
        // only rows within that height get a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // The index in filteredList is used as the adapter position, so the adapter must show that
        // list in the same order.
        val row = activity.filteredRecyclerAdapter.filteredList.indexOfFirst { it is Recipe && it._id == id }
        list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.recipeContainer).performClick()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        // The default of -1 matches no ordinal, so a missing extra fails the check instead of
        // passing silently.
        assertEquals(AppConstants.DataModelType.Recipes.ordinal, result.getIntExtra(MainSearchActivity.RETURN_DATA_MODEL_TYPE, -1))
        assertEquals(id, result.getStringExtra(MainSearchActivity.RETURN_SELECTED_ID))
    }

    @Test
    fun aStickyOnTheFiltersFirstDayIsFound() {
        val app = RuntimeEnvironment.getApplication()
        val db = DBDataSource.getInstance(app)
        // The range the app starts with runs from a month ago; this sticky is on its first day.
        val filter = Gson().fromJson(LocalDataSource.getInstance(app).filterSearch, FilterSearch::class.java)
        val sticky = Sticky()
        sticky.note = "Pick up parcel ${System.nanoTime()}"
        // 3600 * 1000L is 3,600,000 ms, one hour past startDate, so the sticky falls inside the
        // first day rather than on its exact start. The L keeps the product a Long.
        sticky.dateGMT = Date(filter.startDate.time + 3600 * 1000L)
        val id = db.saveModel(sticky)
        val activity = Robolectric.buildActivity(MainSearchActivity::class.java).setup().get()

        activity.findViewById<SearchView>(R.id.searchView).setQuery(sticky.note, true)
        for (i in 0 until 30) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.filteredRecyclerAdapter.filteredList.any { it is Sticky && it._id == id }) break
            Thread.sleep(100)
        }
        // The polling loop above can end without a match, so the presence is asserted again here.
        assertTrue(activity.filteredRecyclerAdapter.filteredList.any { it is Sticky && it._id == id })
    }
}
