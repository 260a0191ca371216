/*
 * Robolectric tests for FilterSearchActivity. callerIntent parses the filter JSON stored in
 * LocalDataSource with Gson and passes it under "filter search". Clicking a category container
 * toggles that category. clickDone finds the toolbar's Done text and clicks it. The tests then
 * compare the stored JSON with the expected categories, or check that it is unchanged when none is
 * left.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.view.View
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Model2.FilterSearch
import com.galbetra.familyorganizer.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FilterSearchActivityTest {
    /**
     * Process-wide store, so the stored filter persists between tests.
     */
    private val localDataSource = LocalDataSource.getInstance(RuntimeEnvironment.getApplication())

    /** The intent MainSearchActivity sends, with the filter it loaded from LocalDataSource. */
    private fun callerIntent(): Intent {
        val filter = Gson().fromJson(localDataSource.filterSearch, FilterSearch::class.java)
        return Intent(RuntimeEnvironment.getApplication(), FilterSearchActivity::class.java)
            .putExtra("filter search", filter)
    }

    /** Clicks the toolbar's Done text, whose android:onClick is onDonePressed. */
    private fun clickDone(activity: Activity) {
        val found = ArrayList<View>()
        // Searches the whole window for views showing the Done string. first throws if none is
        // found.
        activity.window.decorView.findViewsWithText(found, activity.getString(R.string.layout_a_done), View.FIND_VIEWS_WITH_TEXT)
        found.first().performClick()
    }

    @Test
    fun doneSavesTheChosenCategories() {
        val activity = Robolectric.buildActivity(FilterSearchActivity::class.java, callerIntent()).setup().get()

        // These two clicks switch recipes and wallet off. Calendar is left alone and must stay on.
        activity.findViewById<View>(R.id.recipeContainer).performClick()
        activity.findViewById<View>(R.id.walletContainer).performClick()
        clickDone(activity)

        val saved = Gson().fromJson(localDataSource.filterSearch, FilterSearch::class.java)
        assertFalse(saved.recipesCheck)
        assertFalse(saved.walletCheck)
        assertTrue(saved.calendarCheck)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun doneWithNoCategoryShowsTheErrorAndKeepsTheFilter() {
        val before = localDataSource.filterSearch
        val activity = Robolectric.buildActivity(FilterSearchActivity::class.java, callerIntent()).setup().get()
        // Toggles all seven categories, leaving none selected.
        for (id in listOf(R.id.calendarContainer, R.id.todoContainer, R.id.recipeContainer, R.id.checkListContainer,
                R.id.stickyNotesContainer, R.id.journalContainer, R.id.walletContainer)) {
            activity.findViewById<View>(id).performClick()
        }

        clickDone(activity)

        // The title is compared against a literal English text, not a resource.
        assertEquals("Please select at least one category to search.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Comparing the raw JSON string shows that nothing was saved.
        assertEquals(before, localDataSource.filterSearch)
        assertFalse(activity.isFinishing)
    }
}
