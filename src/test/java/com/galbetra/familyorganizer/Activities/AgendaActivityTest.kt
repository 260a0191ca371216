/*
 * Drives AgendaActivity against the shared DBDataSource. One test saves an event for now and
 * checks that it is listed below today's date header. The other taps a header's add button and
 * checks the CalendarDetailActivity request it starts. Both wait on agendaDateDataList, which
 * holds headers and schedules in one list, before reading it.
 */
package com.galbetra.familyorganizer.Activities

import android.os.Looper
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Model2.Schedule
import com.galbetra.familyorganizer.Models.AgendaDateHeaderModel
import com.galbetra.familyorganizer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.Date
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AgendaActivityTest {
    private val dbDataSource = DBDataSource.getInstance(RuntimeEnvironment.getApplication())

    // The drawer starts the agenda with a plain intent.
    private fun start(): AgendaActivity = Robolectric.buildActivity(AgendaActivity::class.java).setup().get()

    @Test
    fun savedEventShowsUnderItsDayHeader() {
        val schedule = dbDataSource.createNewSchedule()
        // A random suffix keeps this event's name apart from any other schedule left in the same
        // database.
        schedule.scheduleName = "Dentist " + UUID.randomUUID()
        schedule.startGMT = Date()
        // The event lasts one hour, 3600 * 1000 ms after its start.
        schedule.endGMT = Date(schedule.startGMT.time + 3600 * 1000)
        dbDataSource.saveModel(schedule)
        val activity = start()

        val list = activity.agendaDateDataList
        assertTrue(waitFor { list.any { it is Schedule && it.scheduleName == schedule.scheduleName } })
        val position = list.indexOfFirst { it is Schedule && it.scheduleName == schedule.scheduleName }
        // The nearest AgendaDateHeaderModel above the event's position is the header it is shown
        // under. Its month is compared with Calendar.MONTH, so both are zero-based.
        val header = list.subList(0, position).last { it is AgendaDateHeaderModel } as AgendaDateHeaderModel
        val today = Calendar.getInstance()
        assertEquals(listOf(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)), listOf(header.year, header.month, header.day))
    }

    @Test
    fun dateHeaderAddButtonOpensANewEventForResult10() {
        val activity = start()
        assertTrue(waitFor { activity.agendaDateDataList.isNotEmpty() })
        val recycler = activity.findViewById<RecyclerView>(R.id.agendaRecycler)
        val position = activity.agendaDateDataList.indexOfFirst { it is AgendaDateHeaderModel }
        // The row is scrolled to and laid out first, because findViewHolderForAdapterPosition
        // yields null for a row that has no view, and the !! would throw.
        recycler.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<ImageView>(R.id.addEventBtn).performClick()

        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CalendarDetailActivity::class.java.name, started.intent.component!!.className)
        assertEquals(10, started.requestCode)
        val header = activity.agendaDateDataList[position] as AgendaDateHeaderModel
        val start = Calendar.getInstance().apply { time = (started.intent.getParcelableExtra<Schedule>("schedule")!!).startGMT }
        // The new event must start on the tapped header's day at hour of day 9.
        assertEquals(listOf(header.year, header.month, header.day, 9), listOf(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), start.get(Calendar.HOUR_OF_DAY)))
    }
}
