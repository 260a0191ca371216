/*
 * Opens CalendarPopUpActivity for June 2030, with the month and year in a bundle as Main's header
 * tap passes them. It then taps the 15th in the month shown first and checks that the activity
 * sets RESULT_OK with that date in its result intent.
 */
package com.galbetra.familyorganizer.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.Adapters.PopupCalendarInnerRecyclerAdapter
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

@RunWith(RobolectricTestRunner::class)
class CalendarPopUpActivityTest {

    @Test
    fun tappedDayIsReturnedAsTheSelectedDate() {
        // As Main's header tap does: the shown month and year in a bundle.
        val bundle = Bundle()
        bundle.putInt(CalendarPopUpActivity.SELECTED_MONTH, Calendar.JUNE)
        bundle.putInt(CalendarPopUpActivity.SELECTED_YEAR, 2030)
        val intent = Intent(RuntimeEnvironment.getApplication(), CalendarPopUpActivity::class.java).putExtras(bundle)
        val activity = Robolectric.buildActivity(CalendarPopUpActivity::class.java, intent).setup().get()
        val outer = activity.findViewById<RecyclerView>(R.id.popupOutterRecyclerView)
        // The months are built on a background executor.
        for (attempt in 0 until 30) {
            // The loop runs up to 30 rounds. Each round advances the main looper one second and
            // sleeps 100 ms of real time, and the loop stops once the outer list has a child view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            if (outer.childCount > 0) break
            Thread.sleep(100)
        }
        // The first visible page is the month the activity opened on. Its inner RecyclerView holds
        // the day cells, and its adapter's calendarDayDataList gives their dates.
        val shownMonth = outer.layoutManager!!.findViewByPosition((outer.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())!!
        val inner = shownMonth.findViewById<RecyclerView>(R.id.innerRecycler)
        val days = (inner.adapter as PopupCalendarInnerRecyclerAdapter).calendarMonthDataModel!!.calendarDayDataList
        val june15 = GregorianCalendar(2030, Calendar.JUNE, 15).time
        // The cell is found by exact Date equality with local midnight of 15 June 2030, so it
        // matches only if the adapter stores that day at the same millisecond.
        inner.findViewHolderForAdapterPosition(days.indexOfFirst { it.date == june15 })!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(june15, shadowOf(activity).resultIntent.getSerializableExtra(CalendarPopUpActivity.RETURN_SELECTED_DATE) as Date)
    }
}
